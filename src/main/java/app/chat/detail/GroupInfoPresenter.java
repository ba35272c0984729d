/*
 * Drives a profile screen for either a group chat or a single user, chosen from the launch Bundle,
 * and pushes its data into a ContactListView. The constructor resolves the chat or user from the
 * in-memory ChatManager first and from ChatStore second, and registers EventBus listeners; onEvent
 * then folds pushed snapshots, member lists, media pages and user changes back into the view.
 * Member actions (add, remove, promote, permission edits) check the connection, send a request
 * through NetworkManager, and handle replies on the UI thread via Utils.post. The field chatId
 * holds a negated id for groups and a positive user id for users. Most navigation helpers decode
 * that sign.
 */
package app.chat.detail;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import app.settings.AppPreferences;

import net.tl.WebPage;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.service.voip.VoipCallLauncher;
import com.cyvevo.ondjoss.ui.base.BasePresenter;
import com.cyvevo.ondjoss.widget.FileThumbnailView;

import db.cache.ChatStore;

import ixleza.IxlezaLauncher;

import app.chat.message.Chat;
import app.chat.message.MessageItem;
import app.chat.message.User;

import app.download.DownloadManager2;

import app.contacts.AppDataStore;
import app.contacts.ContactLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import app.dispatch.ChatSyncManager;

import app.session.ChatManager;
import app.session.MessageSender;

import sessionmanager.NetworkManager;

import rpc.RpcError;
import rpc.RpcVector;

import app.serial2.ContactListItem;

import app.util.FileIntents;
import app.util.Utils;

import messages.Dialog2;
import messages.UrlRequest;
import messages.UserList;

import app.wire2.Message;

import app.wire.schema.ItemWrapper;

import z9.AddMembersRequest;
import calls.CallSnapshot;
import z9.SetAdminRequest;

import group.GroupMember;
import group.PendingMember;

/**
 * Listens to EventBus, so the event kinds it registers in the constructor must match the ones
 * onDestroy removes, or the bus keeps a reference to a dead presenter.
 */
class GroupInfoPresenter<V extends ContactListView> extends BasePresenter<V> implements EventBus.EventListener {

    /**
     * True when the screen was opened from inside the chat; navigateBack then only closes instead
     * of opening the conversation.
     */
    private final boolean fromChat;
    /**
     * Negated group id for a chat (chat 42 is stored as -42) or the positive recipient id for a
     * user; 0 means neither could be resolved.
     */
    private long chatId;

    private Chat chat;
    /**
     * Latest group snapshot with its member list; stays null until a pending snapshot or a
     * CHAT_UPDATED event supplies one, and every member method guards on it.
     */
    private CallSnapshot chatState;
    private User user;
    /**
     * Whether the shown user is in ChatManager.contactsById; recomputed on CONTACTS_UPDATED so a
     * change can be detected.
     */
    private boolean contact;

    /**
     * Ensures the member list request in loadMembers is sent once per presenter, even though
     * MEMBERS_UPDATED can fire repeatedly.
     */
    private boolean membersRequested;

    /**
     * Last non-empty media page from MEDIA_UPDATED, handed to the viewer so it can page through
     * siblings of a tapped attachment.
     */
    private ArrayList<MessageItem> mediaList;
    /**
     * Set once requestNextPage has asked the view for a page; also reported back through
     * setSearchActive.
     */
    private boolean pageRequested;
    private ArrayList<GroupMember> sortedMembers;
    /**
     * Starts true and follows onResume/onPause; error dialogs are dropped while paused so replies
     * arriving in the background show nothing.
     */
    private boolean paused;

    GroupInfoPresenter(V view, Bundle bundle) {
        super(view);
        pageRequested = false;
        paused = true;
        // The local chatId below shadows the field, which is assigned only after the chat has been
        // resolved.
        fromChat = bundle.getBoolean("from_chat", false);
        long chatId = bundle.getLong("chat_id", 0);
        int recipientId = bundle.getInt("recipient_id", 0);

        if (chatId != 0) {
            // The in-memory cache is tried first; the store is only read on a miss, and a loaded
            // chat is put back into ChatManager so later findChat calls hit.
            chat = ChatManager.getInstance().findChat(chatId);
            if (chat == null) {
                chat = ChatStore.getInstance().loadChat(chatId);
                if (chat == null) {
                    // Returning here skips all listener registration, so onDestroy's
                    // removeListener calls are harmless no-ops for this case.
                    getView().close();
                    return;
                }

                ChatManager.getInstance().storeChat(chat, true);
            }

            // Negating marks the id as a group; navigateBack, openChat and the MEDIA_UPDATED
            // filter all rely on this sign.
            this.chatId = -chatId;
            // A snapshot already handed over through PendingHolder avoids a network round trip;
            // only without one is the chat requested, and its reply arrives as CHAT_UPDATED.
            chatState = PendingHolder.takePending();
            if (chatState == null)
                ChatManager.getInstance().requestChat(chatId);
            sortMembers();
            EventBus.get().addListener(this, EventBus.CHAT_UPDATED);
            EventBus.get().addListener(this, EventBus.chatUpdated);
        } else if (recipientId != 0 && recipientId != getDataManager().getCurrentUser().id) {
            user = ChatManager.getInstance().findUser(recipientId);
            if (user == null) {
                user = ChatStore.getInstance().loadUser(recipientId);
                if (user == null) {
                    getView().close();
                    return;
                }

                ChatManager.getInstance().storeUser(user, true);
            }

            // indexOfKey returns a negative value for a missing key, so any index of 0 or more
            // means the user is a contact.
            contact = ChatManager.getInstance().contactsById.indexOfKey(recipientId) >= 0;
            ChatManager.getInstance().markUserOpened(ChatManager.getInstance().findUser(recipientId), requestGuid, true);
            this.chatId = recipientId;
            EventBus.get().addListener(this, EventBus.MEMBERS_UPDATED);
            EventBus.get().addListener(this, EventBus.CONTACTS_UPDATED);
        }

        // Reached with 0 when the Bundle held no usable id or the current user's own id; the view
        // is closed before any shared listener is registered.
        if (this.chatId == 0) {
            getView().close();
            return;
        }

        EventBus.get().addListener(this, EventBus.USER_UPDATED);
        EventBus.get().addListener(this, EventBus.DIALOG_UPDATED);
        EventBus.get().addListener(this, EventBus.MEDIA_UPDATED);
    }

    private String getDisplayName() {
        // For a user screen chat is null, so user must be set; both cannot be null once the
        // constructor has passed its chatId check.
        return chat != null ? chat.title : user.getDisplayName();
    }

    private void showRpcError(RpcError error) {
        // Server errors are only shown while the screen is in the foreground.
        if (paused) {
            return;
        }

        // Permission failures share one message; only the group-missing case gets its own, all
        // other codes fall back to a generic error.
        if (error.errorMessage.equals("SELF_NOT_MEMBER") || error.errorMessage.equals("NOT_AUTHORIZED")) {
            getView().showErrorCode(R.string.you_are_not_allowed_to_perform_this_action);
        } else if (error.errorMessage.equals("GROUP_NOT_FOUND")) {
            getView().showErrorCode(R.string.group_not_found);
        } else {
            getView().showErrorCode(R.string.error_when_process);
        }
    }

    /**
     * Runs on the network callback thread. newValue is Integer.MAX_VALUE for a promotion,
     * Integer.MIN_VALUE for a demotion, or a permission mask from the rights screen.
     */
    private void handleAdminResult(int memberId, int newValue, Message result, RpcError error) {
        // On success the returned message is stored, and when the server sent none the member list
        // is reloaded from offset 0 instead.
        if (error == null) {
            if (result != null)
                ChatManager.getInstance().storeMessage(result, false);
            else
                ChatManager.getInstance().loadChatMembers(chat.id, 0, true);
            // The answer holds only the chat: a new permission mask is kept on the member, where
            // the rights screen reads it.
            if (newValue != Integer.MIN_VALUE && newValue != Integer.MAX_VALUE)
                Utils.post(() -> setMemberPermissions(memberId, newValue));
        } else {
            // Error display is posted because it touches the view and this method runs off the UI
            // thread.
            Utils.post(() -> showRpcError(error));
        }
    }

    /**
     * Runs on the UI thread. shownMembers is the very placeholder list already given to
     * showContacts, so clearing and refilling it in place updates what the view holds.
     */
    private void onMembersLoaded(RpcVector vector, List shownMembers, ItemWrapper info) {
        ArrayList list = new ArrayList<>(vector);
        ChatManager.getInstance().storeMembers(list, false);
        shownMembers.clear();
        shownMembers.addAll(list);
        // The flag is true only when the loaded count equals the count announced by the info
        // record: info.extra 5 with 3 returned gives setMode(3, false).
        getView().setMode(list.size(), info.extra == list.size());
    }

    private void onMembersResponse(List list, ItemWrapper info, RpcVector vector, RpcError error) {
        // A null vector without an error also ends in an empty list, but shows no message.
        if (error != null || vector == null) {
            Utils.post(() -> {
                list.clear();
                getView().showContacts(list);
                if (error != null)
                    showRpcError(error);
            });
            return;
        }
        Utils.post(() -> onMembersLoaded(vector, list, info));
    }

    /**
     * Reached only after the user confirms the dialog built in onMemberMenuAction.
     */
    private void onRemoveConfirmed(GroupMember member) {
        removeMemberById(member.userId);
    }

    /**
     * action is an Integer from the view; comparing it with the int resource ids unboxes it, so a
     * null action would throw.
     */
    private void onMemberMenuAction(GroupMember member, Integer action) {
        if (action == R.id.action_chat) {
            getView().setProgress(-1L, member.userId);
        } else if (action == R.id.action_see) {
            openMemberChat(member);
        } else if (action == R.id.action_remove) {
            // The confirm text uses the group title and the member's name, looked up by id in
            // ChatManager.
            getView().showConfirm(getDisplayName(), ChatManager.getInstance().findUser(member.userId).getDisplayName(), () -> onRemoveConfirmed(member));
        } else if (action == R.id.action_make_group_admin) {
            // Flips the role: an admin gets MIN_VALUE (demote), anyone else MAX_VALUE (promote);
            // setAdminRole and handleAdminResult read these two values as role changes rather than
            // masks.
            setAdminRole(member.userId, member.isAdmin() ? Integer.MIN_VALUE : Integer.MAX_VALUE);
        } else if (action == R.id.action_edit_permissions) {
            // The rights screen returns its result through handleActivityResult with request code
            // 2.
            getView().editMemberPermissions(chat.id, member.userId, member.permissions);
        }
    }

    private void deleteContact() {
        ChatManager.getInstance().deleteUserContact(user.id);
    }

    /**
     * Receives the result of the view's selection prompt from onCallClicked and discards it.
     */
    private static void ignoreResult(Integer v) {
    }

    private void startAudioCall() {
        // Same call as startVideoCall except for the false flag; both run via toggleLoading, so
        // the view decides when they start.
        VoipCallLauncher.start(user, false, getView().getActivity(), ChatManager.getInstance().findMemberInfo(user.id));
    }

    private void leaveGroup() {
        // Leaving is a removal of the current user, which removeMemberById treats specially by
        // marking the chat left and closing the screen.
        removeMemberById(AppPreferences.getInstance().getCurrentUser().id);
    }

    private void confirmLeaveGroup() {
        // Second confirmation, reached from the confirm shown in onSecondaryActionClicked; only
        // its positive button calls leaveGroup.
        getView().showConfirm(true, R.string.leave_group, R.string.irreversible_action_desc, R.string.leave_group, R.string.cancel, this::leaveGroup);
    }

    private void startVideoCall() {
        VoipCallLauncher.start(user, true, getView().getActivity(), ChatManager.getInstance().findMemberInfo(user.id));
    }

    /**
     * The file is checked on disk again because it may have been deleted since the media page was
     * loaded.
     */
    private void openAttachment(MessageItem item, FileThumbnailView view, int index) {
        if (new File(item.getFilePath()).exists()) {
            // Passes the whole mediaList with the tapped index so the viewer can page between
            // attachments.
            getView().loadAvatar(view, item, mediaList, index, requestGuid);
        } else {
            getView().showErrorCode(R.string.file_not_found);
        }
    }

    /**
     * Used when the item has no local file path yet: cancels the download of its message and
     * redraws the thumbnail.
     */
    private static void deleteAttachment(MessageItem item, FileThumbnailView view) {
        DownloadManager2.getInstance().cancel(item.message);
        view.refresh();
    }

    /**
     * list2 holds boxed Integers, so contains compares by value after boxing member.userId.
     */
    private static boolean containsMember(ArrayList list2, GroupMember member) {
        return list2.contains(member.userId);
    }

    private void showAddedToGroup(String name) {
        getView().showSnackbar(AppShell.context.getString(R.string.__added__to_group, AppShell.resString(R.string.you), name));
    }

    private void sendGroupInvites(String baseUrl, ArrayList<Integer> ids) {
        // Builds the group's public link from ChatManager's base URL plus the group name, then
        // sends it as an invite to the given users.
        inviteMembers(ChatManager.getInstance().baseUrl + "/group/" + baseUrl, ids);
    }

    /**
     * Maps server error codes from an add-members request to messages; like showRpcError it is
     * silent while paused.
     */
    private void handleInviteError(RpcError error, ArrayList<Integer> ids) {
        if (paused) {
            return;
        }

        // contains, not equals, so any code mentioning MAX_REACHED maps to the member-limit
        // message.
        if (error.errorMessage.contains("MAX_REACHED")) {
            getView().showErrorCode(R.string.max_members_reached);
        } else if (Objects.equals("SELF_NOT_MEMBER", error.errorMessage) || Objects.equals("NOT_AUTHORIZED", error.errorMessage)) {
            getView().showErrorCode(R.string.you_are_not_allowed_to_perform_this_action);
        } else if (error.errorMessage.startsWith("USER_EXISTS_")) {
            // The prefix USER_EXISTS_ is 12 characters long, so substring(12) leaves the user id:
            // USER_EXISTS_815 yields 815, whose name is then looked up.
            int id = Integer.parseInt(error.errorMessage.substring(12));
            getView().showAlreadyMember(ChatManager.getInstance().findUser(id).getDisplayName());
        } else if (Objects.equals("EMPTY_USERS", error.errorMessage)) {
            getView().showErrorCode(R.string.no_user);
        } else if (Objects.equals("PRIVACY", error.errorMessage)) {
            ArrayList<Integer> userIds = new ArrayList<>(ids);
            // A name is shown only for a single invitee; with several, null is passed and the view
            // works from the id list.
            String name = userIds.size() == 1 ? ChatManager.getInstance().findUser(userIds.get(0)).getDisplayName() : null;
            String baseUrl = chatState.name;
            // The invite-by-link option is offered only when the snapshot carries a non-blank
            // group name; choosing it sends the link built by sendGroupInvites to the same users.
            getView().showAddMembersError(userIds, name, chatState != null && !Utils.isBlank(baseUrl), () -> sendGroupInvites(baseUrl, userIds));
        } else if (Objects.equals("GROUP_NOT_FOUND", error.errorMessage)) {
            getView().showErrorCode(R.string.group_not_found);
        } else {
            getView().showErrorCode(R.string.error_when_process);
        }
    }

    /**
     * Reached from onEvent after a group snapshot, member list or contact status change.
     */
    private synchronized void refreshContent() {
        getView().closeSearch();
    }

    /**
     * Runs on the network callback thread; storage and the member reload run there, while the
     * snackbar and error handling are posted to the UI thread.
     */
    private void onMembersAdded(String name, ArrayList<Integer> memberIds, Message result, RpcError error) {
        if (error == null) {
            ChatManager.getInstance().storeMessage(result, false);
            // Reloads from offset 0 so the new members appear; the result arrives later as events.
            ChatManager.getInstance().loadChatMembers(chat.id, 0, true);
            Utils.post(() -> showAddedToGroup(name));
        } else {
            Utils.post(() -> handleInviteError(error, memberIds));
        }
    }

    private void removeMemberById(int userId) {
        // Any connection state other than 3 stops member actions before a request is built; the
        // same check guards addMembers and setAdminRole.
        if (NetworkManager.getInstance().getConnectionState() != 3) {
            getView().showErrorCode(R.string.error_occur);
            return;
        }

        // The server request is sent first and the local list is edited right away without waiting
        // for a reply.
        ChatManager.getInstance().removeChatMember(userId, chat.id);

        // Only the first matching member is removed; the break also ends the for-each right after
        // removal, which would otherwise fail on the next iteration with
        // ConcurrentModificationException.
        for (GroupMember member : chatState.group.members) {
            if (member.userId == userId) {
                chatState.group.members.remove(member);
                break;
            }
        }

        // This presenter also listens to CHAT_UPDATED, so the post leads back into onEvent, which
        // re-sorts and rebinds the view with the shortened list.
        EventBus.get().post(EventBus.CHAT_UPDATED, chatState, 0, false, null);

        // Removing oneself means leaving: the chat is marked left, CHAT_LEFT carries the negated
        // chatId, and the screen closes.
        if (userId == AppPreferences.getInstance().getCurrentUser().id) {
            chat.left = true;
            EventBus.get().post(EventBus.CHAT_LEFT, chatId);
            getView().close();
        } else {
            // For anyone else the list is shown again at once, with the admin flag controlling
            // which member actions the view offers.
            getView().showItems(chatState.group.members, chat.isAdmin());
        }
    }

    /**
     * name is the already formatted invitee text, reused for the success snackbar.
     */
    private void addMembers(ArrayList<Integer> memberIds, String name) {
        if (NetworkManager.getInstance().getConnectionState() != 3) {
            getView().showErrorCode(R.string.error_occur);
            return;
        }

        AddMembersRequest request = new AddMembersRequest();
        request.userIds = memberIds;
        request.chatId = chat.id;

        NetworkManager.getInstance().sendRequest(request, (message, error) -> onMembersAdded(name, memberIds, message, error));
    }

    private void setAdminRole(int memberId, int newValue) {
        if (NetworkManager.getInstance().getConnectionState() != 3) {
            getView().showErrorCode(R.string.error_occur);
            return;
        }

        // The confirmation text is shown before the request is sent, and only for the two
        // role-change values; a permission mask shows nothing here.
        if (newValue == Integer.MIN_VALUE || newValue == Integer.MAX_VALUE) {
            getView().showInfo(AppShell.context.getString(newValue == Integer.MAX_VALUE ? R.string._s_is_now_an_admin : R.string._s_is_no_longer_an_admin, ChatManager.getInstance().findUser(memberId).getDisplayName()));
        }

        SetAdminRequest request = new SetAdminRequest();
        request.chatId = chat.id;
        request.userId = memberId;
        request.role = newValue;

        // The member id and value are captured so the reply handler can apply the mask to the same
        // member.
        NetworkManager.getInstance().sendRequest(request, (message, error) -> handleAdminResult(memberId, newValue, message, error));
    }

    private void setMemberPermissions(int memberId, int permissions) {
        if (chatState != null && chatState.group != null) {
            // Sets the mask on every member with that id; if the snapshot has no group the mask is
            // not kept locally.
            chatState.group.members.stream().filter(member -> member.userId == memberId).forEach(member -> member.permissions = permissions);
        }
    }

    private static boolean hasMemberId(long id1, GroupMember member) {
        return member.userId == id1;
    }

    /**
     * Callback target for the warning dialog in handleActivityResult, so a mask change for an
     * admin goes through setAdminRole after confirmation.
     */
    private void setMemberRole(GroupMember member, int newValue) {
        setAdminRole(member.userId, newValue);
    }

    /**
     * Reply handler for the link preview request in inviteMembers. Clearing the request id first
     * stops onTimeout from cancelling a request that has already finished.
     */
    private static void onRequestDone(
            AtomicInteger _requestId,
            AtomicBoolean _done,
            AtomicReference<WebPage> previewReference,
            Runnable onTimeout,
            WebPage pageResult,
            RpcError error
    ) {
        _requestId.set(0);

        // If the 3-second fallback already sent the invites, a late preview is ignored.
        if (_done.get()) {
            return;
        }

        if (error == null && pageResult != null) {
            // The preview is kept only on a successful, non-empty reply; otherwise the invites go
            // out without one.
            previewReference.set(pageResult);
        }

        // Runs the send now instead of waiting for the delayed run; onTimeout cancels its own
        // pending copy, and the _done flag keeps the invites from going out twice.
        Utils.post(onTimeout);
    }

    private void onNextPageRequested(Integer pageIndex) {
        // The view passes the index of the last page it has, so the next one is loaded with
        // pageIndex + 1.
        ChatSyncManager.getInstance().loadHistory(chatId, pageIndex + 1, requestGuid, true);
    }

    /**
     * Ordering for the member list: the current user first, then the creator, then admins, then
     * people in the contact list, and finally by display name ignoring case. For an admin and a
     * plain member who is a contact, the admin still comes first.
     */
    private static int compareMembers(int currentUserId, GroupMember a, GroupMember b) {
        if (a.userId == currentUserId) {
            return -1;
        }
        if (b.userId == currentUserId) {
            return 1;
        }
        if (a.isCreator()) {
            return -1;
        }
        if (b.isCreator()) {
            return 1;
        }
        if (a.isAdmin() && !b.isAdmin()) {
            return -1;
        }
        if (b.isAdmin() && !a.isAdmin()) {
            return 1;
        }
        if (AppDataStore.getInstance().isInContactList(a.userId) && !AppDataStore.getInstance().isInContactList(b.userId)) {
            return -1;
        }
        if (AppDataStore.getInstance().isInContactList(b.userId) && !AppDataStore.getInstance().isInContactList(a.userId)) {
            return 1;
        }
        // Both users must be in ChatManager's cache here, since findUser's result is used without
        // a null check.
        return ChatManager.getInstance().findUser(a.userId).getDisplayName().compareToIgnoreCase(ChatManager.getInstance().findUser(b.userId).getDisplayName());
    }

    private void loadMembers() {
        // Member info is looked up for the shown user; without it nothing is displayed yet, and a
        // later MEMBERS_UPDATED calls this again.
        ItemWrapper info = ChatManager.getInstance().findMemberInfo(user.id);
        if (info == null) {
            return;
        }

        // info.extra is the expected number of entries: the view gets that many null placeholders
        // at once, and onMembersLoaded replaces them with real entries in the same list.
        if (info.extra > 0) {
            if (!membersRequested) {
                // 先以空占位项显示，等请求返回后再填充
                List list = new ArrayList<>();
                for (int i = 0; i < info.extra; i += 1) {
                    list.add(null);
                }

                // Set before sending so a MEMBERS_UPDATED arriving while the request is in flight
                // does not send a second one.
                membersRequested = true;
                getView().showContacts(list);
                UserList request = new UserList();
                request.userId = user.id;
                // bindRequest receives the id returned by sendRequest, tying the request to this
                // presenter.
                bindRequest(NetworkManager.getInstance().sendRequest(request, (vector, error) -> onMembersResponse(list, info, vector, error)));
            }
        } else {
            getView().showContacts(new ArrayList<>());
        }

        // One bit of info.kind decides between asking for the first history page and just updating
        // the search state; requestNextPage asks at most once.
        if ((info.kind & 4) != 0) {
            requestNextPage();
        } else {
            getView().setSearchActive(pageRequested);
        }
    }

    private String getPhotoUrl() {
        return chat != null ? chat.getPhotoUrl() : user.getPictureUrl();
    }

    /**
     * Sends the group link to each chosen user. A link preview is requested first, but the send
     * goes ahead after at most 3000 ms with or without it.
     */
    private void inviteMembers(String baseUrl, ArrayList<Integer> ids) {
        UrlRequest request = new UrlRequest();
        request.url = baseUrl;

        AtomicReference<WebPage> previewReference = new AtomicReference<>();
        AtomicInteger requestId = new AtomicInteger();
        AtomicBoolean _done = new AtomicBoolean();

        Runnable onTimeout = new Runnable() {
            @Override
            public void run() {
                // Removes any still-pending delayed copy of this runnable, so whichever of reply
                // or timer runs first also cancels the other.
                Utils.cancelPosted(this);
                // A non-zero id means the preview reply has not arrived yet, so the request is
                // cancelled before sending without a preview.
                if (requestId.get() != 0)
                    NetworkManager.getInstance().postCancelRequest(requestId.get(), false);

                getView().hideLoading();
                if (_done.get()) {
                    return;
                }

                _done.set(true);

                // One message per invitee, carrying the link text and the preview when one was
                // received.
                for (Integer id : ids) {
                    MessageSender.getInstance().sendMessage(baseUrl, id, null, previewReference.get(), null, null, null, null, null, true, null, null, null, null, null, 0, 0, null, null);
                }

                // Plural form chosen by invitee count, e.g. 3 ids gives the three-invitation text.
                getView().showSnackbar(AppShell.context.getResources().getQuantityString(R.plurals._d_invitation_sent, ids.size(), ids.size()));
            }
        };

        // The id returned here is what onTimeout cancels; onRequestDone resets it to 0 when the
        // reply arrives.
        requestId.set(getDataManager().performRPCRequest(request, (result, error) -> onRequestDone(requestId, _done, previewReference, onTimeout, result, error)));

        bindRequest(requestId.get());
        getView().resetState();
        Utils.postWithDelay(onTimeout, 3000);
    }

    /**
     * Guarded by pageRequested so the view is asked for a page only once per presenter.
     */
    private void requestNextPage() {
        if (pageRequested) {
            return;
        }

        pageRequested = true;
        getView().awaitChoice(this::onNextPageRequested);
    }

    /**
     * Sorting is done in place on chatState.group.members, so every later showItems call and
     * updateMemberIds see the sorted order.
     */
    private void sortMembers() {
        if (chatState == null || chatState.group == null) {
            sortedMembers = null;
        } else {
            if (sortedMembers == null) {
                sortedMembers = new ArrayList<>();
            } else {
                sortedMembers.clear();
            }

            // The current user's id is read once before sorting rather than on every comparison.
            int id = AppPreferences.getInstance().getCurrentUser().id;
            Collections.sort(chatState.group.members, (a, b) -> compareMembers(id, a, b));
        }
    }

    /**
     * Needs a chat and a snapshot with group data; until CHAT_UPDATED delivers one this does
     * nothing.
     */
    private void bindChatState() {
        if (chatState == null || chatState.group == null || chat == null) {
            return;
        }

        GroupMember member = chatState.group.selfMember;
        // chat.ttl is widened to long before multiplying, so a large seconds value cannot overflow
        // int: 86400 becomes 86,400,000 ms.
        getView().showGroupInfo(chat, chatState.group.owner, (long) chat.ttl * 1000);
        getView().showItems(chatState.group.members, chat.isAdmin());

        // A known inviter is shown with the join time only when that user is in the cache; without
        // an inviter the join time is shown alone, except for a PendingMember.
        if (member.inviterId > 0) {
            User profile = ChatManager.getInstance().findUser(member.inviterId);
            if (profile != null)
                getView().updateItemAt(profile, member.joinedAt);
        } else if (!(member instanceof PendingMember)) {
            getView().updateItemAt(null, member.joinedAt);
        }

        // One bit of the snapshot flags decides whether the first history page is requested,
        // mirroring the user path in loadMembers.
        if ((chatState.flags & 0x20) != 0) {
            requestNextPage();
        } else {
            getView().setSearchActive(pageRequested);
        }
    }

    /**
     * 从联系人列表中查找用户并获取其查找 URI，然后交给 UI 打开
     */
    public void openChatProfilePhoto() {
        // Without a contact entry for the user nothing happens; a missing lookup URI shows an
        // error instead.
        ContactListItem item = AppDataStore.getInstance().contactItems.get(user.id);
        if (item == null) {
            return;
        }
        
        Uri uri = ContactLoader.findLookupUri(item.lookupKey);
        if (uri == null) {
            getView().showErrorCode(R.string.error_when_process);
            return;
        }
        
        getView().openUri(uri);
    }

    public void navigateBack() {
        if (fromChat) {
            getView().close();
        } else {
            // Decodes chatId's sign: group -42 gives setProgress(42, -1), user 7 gives
            // setProgress(-1, 7).
            getView().setProgress(chatId < 0 ? -chatId : -1, chatId < 0 ? -1 : (int) chatId);
        }
    }

    public boolean isUserAvailable() {
        // False for group screens, where user is null.
        return user != null && !user.isRestricted();
    }

    /**
     * 判断用户是否可用且在通讯录中
     * 
     * @return true 表示在通讯录中
     */
    public boolean isContactAvailable() {
        return user != null && !user.isRestricted() && AppDataStore.getInstance().isInContactList(user.id);
    }

    public boolean isContact() {
        return contact;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onDestroy() {
        // Removes the listeners the constructor added: three shared kinds, plus the user or group
        // pair depending on which branch was taken.
        super.onDestroy();
        EventBus.get().removeListener(this, EventBus.USER_UPDATED);
        EventBus.get().removeListener(this, EventBus.DIALOG_UPDATED);
        EventBus.get().removeListener(this, EventBus.MEDIA_UPDATED);

        if (user != null) {
            EventBus.get().removeListener(this, EventBus.CONTACTS_UPDATED);
            EventBus.get().removeListener(this, EventBus.MEMBERS_UPDATED);
            // Released only on the user path, matching the markUserOpened call in the constructor.
            ChatManager.getInstance().releaseUser(user.id);
        } else if (chat != null) {
            EventBus.get().removeListener(this, EventBus.CHAT_UPDATED);
            EventBus.get().removeListener(this, EventBus.chatUpdated);
        }
    }

    public boolean isAdmin() {
        return chat != null && chat.isAdmin();
    }

    @Override
    public void onEvent(int id, Object... args) {
        if (id == EventBus.CHAT_UPDATED) {
            // Snapshots for other chats are ignored; group screens only.
            CallSnapshot snapshot = (CallSnapshot) args[0];
            Chat current = this.chat;
            if (current == null || current.id != snapshot.id) {
                return;
            }

            // 新快照没有群组数据时沿用旧的
            if (snapshot.group == null) {
                CallSnapshot previous = this.chatState;
                if (previous != null) {
                    // Keeping the old group data lets a snapshot without members still rebind the
                    // view with the previous list.
                    snapshot.group = previous.group;
                }
            }

            // Falls through to refreshContent after rebinding.
            chatState = snapshot;
            sortMembers();
            bindChatState();
        } else if (id == EventBus.chatUpdated) {
            // The server pushed a change of the group (e.g. a member added): its members are loaded again.
            if (chat != null && (Long) args[0] == chat.id) {
                ChatManager.getInstance().loadChatMembers(chat.id, 0, true);
            }
            return;
        } else if (id == EventBus.MEMBERS_UPDATED) {
            // Falls through to refreshContent after reloading.
            loadMembers();
        } else if (id == EventBus.CONTACTS_UPDATED) {
            if (user == null) {
                return;
            }

            boolean wasContact = contact;
            contact = ChatManager.getInstance().contactsById.indexOfKey(user.id) >= 0;
            // Only a real change of contact status reaches refreshContent; an unchanged status
            // returns here.
            if (wasContact == contact) {
                return;
            }
        } else if (id == EventBus.MEDIA_UPDATED) {
            // chatId is the negated id for groups, so media events are matched against the same
            // signed key.
            if (chatId != (Long) args[0]) {
                return;
            }

            ArrayList list = (ArrayList) args[1];
            if (list.isEmpty()) {
                // An empty page only updates the search state; mediaList keeps its previous items.
                getView().setSearchActive(pageRequested);
                return;
            }

            int total = (Integer) args[2];
            // The page counts as complete when it holds at least the announced total: 20 items of
            // 20 gives true.
            boolean complete = list.size() >= total;
            mediaList = list;
            getView().showResults(list, complete);
            return;
        } else if (id == EventBus.USER_UPDATED) {
            int mask = (Integer) args[0];
            // Any of three bits in the change mask counts as a change for both paths below.
            boolean changed = (mask & 0x100) != 0 || (mask & 0x200) != 0 || (mask & 1) != 0;

            if (user != null) {
                // The cached copy replaces the held user; if the cache lost it, the old object is
                // kept.
                User updated = ChatManager.getInstance().findUser(user.id);
                if (updated != null) {
                    user = updated;
                }
                if (changed) {
                    getView().moveItem(user, chat, false);
                }
                return;
            }

            if (chat != null) {
                Chat updated = ChatManager.getInstance().findChat(chat.id);
                if (updated != null) {
                    chat = updated;
                }
                // Group screens redraw the item for two other mask bits and the header for the
                // shared bits.
                if ((mask & 0x40) != 0 || (mask & 0x20) != 0) {
                    getView().moveItem(user, chat, false);
                }
                if (changed) {
                    getView().refreshHeader();
                }
            }
            return;
        } else {
            // Unregistered event ids are ignored.
            return;
        }

        // Only CHAT_UPDATED, MEMBERS_UPDATED and a changed contact status reach this point.
        refreshContent();
    }

    public boolean canEditMembers() {
        return false;
    }

    public boolean isGroupOwner() {
        return chat != null && chat.isCreator();
    }

    public boolean canManageMembers() {
        return chat != null && chat.isAdmin();
    }

    public void setMuted(boolean muted) {
        // chatId is passed with its sign, so groups are addressed by the negated id.
        ChatManager.getInstance().setChatMuted(chatId, muted);
    }

    public void showMemberMenu(GroupMember member) {
        // No menu is offered for the current user's own row.
        if (member.userId == AppPreferences.getInstance().getCurrentUser().id) {
            return;
        }

        // The view calls back with the chosen action id, dispatched in onMemberMenuAction.
        getView().applyItem(member, chat, v -> onMemberMenuAction(member, v));
    }

    public void handleActivityResult(int request, int result, Bundle data) {
        if (result != Activity.RESULT_OK) {
            return;
        }

        // Request 1 returns the picked user ids for adding members; request 2 returns a new
        // permission mask from the rights screen.
        if (request == 1) {
            ArrayList<Integer> pickedIds = data.getIntegerArrayList("result");
            if (pickedIds == null) {
                return;
            }

            if (pickedIds.isEmpty()) {
                return;
            }

            // Without a snapshot the list of existing members is unknown, so the screen closes.
            if (chatState == null) {
                getView().close();
                return;
            }

            // If any picked user is already a member, the first one found is named and nothing is
            // added.
            Optional<GroupMember> member = chatState.group.members.stream().filter(member1 -> containsMember(pickedIds, member1)).findFirst();
            if (member.isPresent()) {
                getView().showAlreadyMember(ChatManager.getInstance().findUser(member.get().userId).getDisplayName());
                return;
            }

            String name;

            // Invitee text: one name alone, more than five as a counted plural, and two to five as
            // bold names joined with commas and a final "and", e.g. <b>A</b>, <b>B</b> and
            // <b>C</b>.
            if (pickedIds.size() == 1) {
                name = ChatManager.getInstance().findUser(pickedIds.get(0)).getDisplayName();
            } else if (pickedIds.size() > 5) {
                name = AppShell.context.getResources().getQuantityString(R.plurals.__member_s, pickedIds.size(), pickedIds.size());
            } else {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < pickedIds.size() - 1; i += 1) {
                    if (builder.length() != 0) {
                        builder.append(", ");
                    }

                    builder.append("<b>");
                    builder.append(ChatManager.getInstance().findUser(pickedIds.get(i)).getDisplayName());
                    builder.append("</b>");
                }

                builder.append(" ").append(AppShell.context.getString(R.string.and)).append(" ");
                builder.append("<b>");
                builder.append(ChatManager.getInstance().findUser(pickedIds.get(pickedIds.size() - 1)).getDisplayName());
                builder.append("</b>");
                name = builder.toString();
            }

            // Copied into an effectively final variable so the lambda can capture it.
            String finalName = name;
            getView().showPrompt(name, chat.title, () -> addMembers(pickedIds, finalName));
        } else if (request == 2) {
            // -1 is the default when no id was returned, used as a "no result" marker; the same
            // applies to the mask below.
            long userId = data.getLong("recipient_id", -1);
            if (userId == -1) {
                return;
            }

            int newMask = data.getInt("result_capabilities", -1);
            if (newMask == -1) {
                return;
            }

            Optional<GroupMember> member = chatState.group.members.stream().filter(member1 -> hasMemberId(userId, member1)).findFirst();
            if (!member.isPresent()) {
                return;
            }

            GroupMember target = member.get();
            // An admin's mask missing any bit of chat.capabilities triggers a warning first:
            // capabilities 0b111 with mask 0b101 gives 0b101, not equal, so the user must confirm.
            if (target.isAdmin() && (newMask & chat.capabilities) != chat.capabilities) {
                getView().showMessageThen(ChatManager.getInstance().findUser(target.userId).getDisplayName(), () -> setMemberRole(target, newMask));
            } else {
                setAdminRole(target.userId, newMask);
            }
        }
    }

    public void refreshMemberIds() {
        updateMemberIds();
    }

    /**
     * 将群组成员列表转换为 ID 数组并交给 UI
     */
    public void updateMemberIds() {
        if (chatState == null) {
            return;
        }
        
        // Ids are copied in the list's current order, which sortMembers has already arranged.
        int[] ids = new int[chatState.group.members.size()];
        int size = chatState.group.members.size();
        
        for (int i = 0; i < size; i++) {
            ids[i] = chatState.group.members.get(i).userId;
        }
        
        getView().selectIndices(ids);
    }

     public void setPinned(boolean pinned) {
         // Like setMuted, this sends the signed chatId.
         ChatManager.getInstance().setChatPinned(chatId, pinned);
     }

     public boolean isGroup() {
        return chat != null;
    }

    /**
     * 用户在通讯录中时，从联系人数据中查找 lookup key，
     * 构建联系人 URI 并交给 UI
     */
    public void showProfilePhotoIfContact() {
        // Does nothing unless the user exists, is not restricted and is in the contact list.
        if (isContactAvailable()) {
            ContactListItem item = AppDataStore.getInstance().contactItems.get(user.id);
            if (item == null) {
                return;
            }
            
            Uri uri = ContactLoader.findLookupUri(item.lookupKey);
            if (uri == null) {
                getView().showErrorCode(R.string.error_when_process);
                return;
            }
            
            // Unlike openChatProfilePhoto, which calls openUri, the found URI goes to shareUri.
            getView().shareUri(uri);
        }
    }

    public void toggleContact() {
        // A contact is removed directly; otherwise the user is asked to confirm with the display
        // name first, and only then deleteContact runs.
        if (contact) {
            ChatManager.getInstance().removeFromContacts(user.id);
        } else {
            getView().confirmAction(getDisplayName(), this::deleteContact);
        }
    }

    public void loadInitialData() {
        long chatId = this.chatId;
        V view = getView();

        // Same 0 check as the constructor, which may already have closed the view.
        if (chatId == 0) {
            view.showErrorCode(R.string.error_when_process);
            getView().close();
            return;
        }

        view.moveItem(user, chat, true);
        // dialogsById is keyed by the signed chatId, so group dialogs are found under the negated
        // id.
        Dialog2 dialog = ChatManager.getInstance().dialogsById.get(this.chatId);
        if (dialog != null) {
            getView().setSearchEnabled(dialog.pinned);
            getView().setRefreshing(ChatManager.getInstance().isDialogSyncing(dialog));
        }

        // User screens load members, group screens bind the snapshot; each returns early until its
        // data is present.
        if (user != null)
            loadMembers();
        else
            bindChatState();
    }

    /**
     * 头像地址为空时提示错误，否则显示头像
     */
    public void saveProfilePicture() {
        // A blank URL for either the chat photo or the user picture shows an error instead.
        if (Utils.isBlank(getPhotoUrl())) {
            getView().showErrorCode(R.string.no_profile_picture);
            return;
        }
        
        getView().showTitledMessage(getPhotoUrl(), getDisplayName());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set after the base class pauses so errors from late replies are suppressed.
        paused = true;
    }

    public void openChatSettings() {
        getView().selectContact(chat.id);
    }

    /**
     * 处理通话按钮点击事件
     * 
     * 根据是群组、自己、已删除用户还是普通用户分别处理
     */
    public void onCallClicked() {
        // The group case asks the view for a selection and ignores what comes back.
        if (isGroup()) {
            getView().requestSelection(v -> ignoreResult(v));
        } else if (user.isSelf()) {
            FileIntents.sendMail(getView());
        } else if (!isUserAvailable()) {
            getView().showErrorCode(R.string.deleted_account);
        } else {
            // false selects an audio call; onSecondaryActionClicked passes true for video.
            getView().toggleLoading(false, this::startAudioCall);
        }
    }

    public void openGroupChat(Chat chat) {
        getView().setProgress(chat.id, 0);
    }

    public void openMemberChat(GroupMember info) {
        // -1 is passed as the first argument with the member's user id, the same pattern
        // navigateBack uses for users.
        getView().showStatus(-1, info.userId);
    }

    public void showMedia() {
        getView().openFavorites(chatId);
    }

    public void renameGroup() {
        // Needs both the chat and its snapshot, since the current name comes from chatState.
        if (chat != null && chatState != null)
            getView().setContactName(chat.id, chatState.name);
    }

    public void onEditInfoClicked() {
        renameGroup();
    }

    public void openUserProfile() {
        IxlezaLauncher.requestIxleza(getView().getActivity(), user, null);
    }

    public void clearHistory() {
        // Uses the signed chatId like the other ChatSyncManager calls.
        ChatSyncManager.getInstance().addShortcut(chatId);
    }

    public void onSecondaryActionClicked() {
        if (isGroup()) {
            // Leaving asks twice: this dialog leads to confirmLeaveGroup, whose dialog then calls
            // leaveGroup.
            getView().showConfirm(true, R.string.leave_group, R.string.leave_group_desc, R.string.leave, R.string.cancel, this::confirmLeaveGroup);
        } else if (user.isSelf()) {
            getView().showError("https://www.messenger.example");
        } else if (!isUserAvailable()) {
            getView().showErrorCode(R.string.deleted_account);
        } else {
            getView().toggleLoading(true, this::startVideoCall);
        }
    }

    /**
     * 处理附件点击事件
     * 
     * @param view 文件缩略图视图
     * @param item 消息项
     * @param isOpenChat 是否打开聊天
     * @param isDelete 是否移除下载
     * @param pageIndex 页面索引
     */
    public void onAttachmentClicked(FileThumbnailView view, MessageItem item, boolean isOpenChat, boolean isDelete, int pageIndex) {
        // isOpenChat wins over the other flags.
        if (isOpenChat) {
            openChat();
            return;
        }

        if (isDelete) {
            // Removes the downloaded media of the message and redraws the thumbnail.
            DownloadManager2.getInstance().remove(item.message.media);
            view.refresh();
        } else if (Utils.isBlank(item.getFilePath())) {
            getView().requestWriteStoragePermission(() -> deleteAttachment(item, view));
        } else {
            // Opening needs media permission first; openAttachment then checks that the file still
            // exists.
            getView().requestMediaPermissions(() -> openAttachment(item, view, pageIndex));
        }
    }

    public void openChat() {
        // Same sign decoding as navigateBack: -42 gives (42, -1), user 7 gives (-1, 7).
        getView().updateCount(chatId < 0 ? -chatId : -1, chatId < 0 ? -1 : (int) chatId);
    }

    public void onOpenChatClicked() {
        openChat();
    }

    public void onChatTapped() {
        openChat();
    }
}
