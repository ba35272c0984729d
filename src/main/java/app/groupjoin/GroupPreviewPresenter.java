/*
 * Loads a group's public info from its invite hash, checks whether the user is already a member,
 * resolves the creator's name and pushes the result to the view. On a join request it sends the
 * join RPC and routes the reply. Network callbacks reach onInfoLoaded, handleJoinError and
 * openJoinedGroup through Utils.post. The fields filled by onInfoLoaded are state kept for later:
 * groupId stays 0 until info loads, so loadGroupInfo must run before onJoinRequested can get past
 * its first check.
 */
package app.groupjoin;

import group.GroupMember;
import app.chat.message.Chat;
import app.chat.message.User;
import app.contacts.AppDataStore;
import app.session.ChatManager;
import app.util.Utils;
import app.wire2.Message;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import java.util.Iterator;

import rpc.RpcError;
import sessionmanager.NetworkManager;

import api.GroupInfoRequest;
import api.GroupInfoResponse;
import api.JoinGroupRequest;

class GroupPreviewPresenter<V extends GroupPreviewContract> extends BasePresenter<V> {
    /**
     * May be null or blank; loadGroupInfo and onJoinRequested both check for that before sending
     * any request.
     */
    private final String groupHash;

    private int memberCount;
    private String groupName;
    private String imageUrl;
    private String creatorName;
    private long groupId;

    GroupPreviewPresenter(V view, String groupHash) {
        super(view);
        this.groupHash = groupHash;
    }

    /**
     * ALREADY_INSIDE and GROUP_NOT_FOUND break to the shared dismiss at the end. MAX_REACHED
     * returns early, leaving the sheet open on the error. Any other message is ignored and the
     * sheet stays as it was.
     */
    private void handleJoinError(RpcError error) {
        String message = error.errorMessage;

        switch (message) {
            case "ALREADY_INSIDE":
                getView().showErrorCode(R.string.you_are_already_a_member);
                // An existing member is taken straight into the chat, using the groupId from the
                // earlier info load.
                getView().openChat(groupId);
                break;
            case "GROUP_NOT_FOUND":
                getView().showError(null, AppShell.getAppString(R.string.group_not_found),
                        R.drawable.outline_build_black_48);
                break;
            case "MAX_REACHED":
                getView().showError(null, AppShell.getAppString(R.string.the_group_is_full),
                        R.drawable.outline_build_black_48);
                return;
            default:
                return;
        }
        getView().dismiss();
    }

    private void openJoinedGroup() {
        getView().openChat(groupId);
        getView().dismiss();
    }

    private void onJoinResponse(Message message, RpcError error) {
        if (error != null) {
            Utils.post(() -> handleJoinError(error));
            return;
        }

        // The join reply goes to ChatManager before the chat is opened.
        ChatManager.getInstance().processMessage(message, false);
        Utils.post(this::openJoinedGroup);
    }

    private void onInfoLoaded(RpcError error, GroupInfoResponse response) {
        if (error != null) {
            // A 404 yields both a title and the not-found description. Any other code, such as
            // 500, leaves titleId at 0, so the title is null and only the generic text shows.
            int titleId = 0;
            int contentId = R.string.error_when_process;

            if (error.errorCode == 404) {
                titleId = R.string.group_not_found;
                contentId = R.string.group_not_found_desc;
            }

            getView().showError(titleId != 0 ?
                            AppShell.getAppString(titleId) : null,
                    AppShell.getAppString(contentId),
                    R.drawable.ic_search_black_48dp);
            return;
        }

        groupId = response.group.id;
        Chat chat = ChatManager.getInstance().getChat(groupId);

        // A chat that is held locally, and neither left nor removed, means the user is already a
        // member, so the preview is skipped and the chat opens instead.
        if (chat != null && !chat.left && !chat.removed) {
            getView().showErrorCode(R.string.you_are_already_a_member);
            getView().openChat(groupId);
            getView().dismiss();
            return;
        }

        // Expects at least one entry in response.chats; the title and photo come from the first
        // one.
        memberCount = response.group.data.members.size();
        groupName = response.chats.get(0).title;
        imageUrl = response.chats.get(0).getPhotoUrl();
        GroupMember creator = response.group.data.creator;
        // -1 marks "no creator found", which is checked below.
        int creatorUserId = -1;
        if (creator != null) {
            creatorUserId = creator.userId;
        } else {
            // Fall back to the first member flagged as creator
            Iterator<GroupMember> memberIterator = response.group.data.members.iterator();
            while (memberIterator.hasNext()) {
                GroupMember groupMember = memberIterator.next();

                if (groupMember.isCreator()) {
                    creatorUserId = groupMember.userId;
                    break;
                }
            }
        }
        // With no creator resolved, the sheet closes and the generic error is shown after
        // dismissing.
        if (creatorUserId == -1) {
            getView().dismiss();
            getView().showErrorCode(R.string.error_when_process);
            return;
        }
        User user = null;
        // The loop has no break, so if several users share the id, the last one wins.
        for (int i = 0; i < response.users.size(); i++) {
            if (response.users.get(i).id == creatorUserId) {
                user = response.users.get(i);
            }
        }
        if (user == null) {
            getView().dismiss();
            getView().showErrorCode(R.string.error_when_process);
            return;
        }
        creatorName = user.getDisplayName();

        // A saved contact name takes the place of the server's display name.
        if (AppDataStore.getInstance().hasContact(user.id))
            creatorName = AppDataStore.getInstance().contacts.get(user.id).getName();

        pushGroupInfo();
    }

    private void onInfoResponse(GroupInfoResponse response, RpcError error) {
        // Swaps the callback's argument order and hands onInfoLoaded to Utils.post.
        Utils.post(() -> onInfoLoaded(error, response));
    }

    /**
     * The only path that pushes loaded info to the view; onInfoLoaded sets every field it reads
     * just before calling it.
     */
    private void pushGroupInfo() {
        if (getView().isAttached()) {
            return;
        }
        getView().showGroupInfo(memberCount, groupName, imageUrl, creatorName);
    }

    public void onCloseRequested() {
        getView().dismiss();
    }

    public void onJoinRequested() {
        // Both a missing groupId, which stays 0 until info loads, and a blank hash end with the
        // generic error and a dismiss.
        if (groupId <= 0 || Utils.isBlank(groupHash)) {
            getView().showErrorCode(R.string.error_when_process);
            getView().dismiss();
            return;
        }

        // Any connection state other than 3 shows the not-connected error but does not dismiss, so
        // the user can tap join again.
        if (NetworkManager.getInstance().getConnectionState() != 3) {
            getView().showErrorCode(R.string.not_connected);
            return;
        }

        JoinGroupRequest request = new JoinGroupRequest();
        request.hash = groupHash;

        bindRequest(NetworkManager.getInstance().sendRequest(request, this::onJoinResponse));
    }

    public void loadGroupInfo() {
        // The loading state is shown before the hash check, so a blank hash briefly shows loading
        // before the dismiss.
        getView().showLoading();

        if (Utils.isBlank(groupHash)) {
            getView().dismiss();
            return;
        }
        GroupInfoRequest request = new GroupInfoRequest();
        request.hash = groupHash;

        bindRequest(NetworkManager.getInstance().sendRequest(request, this::onInfoResponse));
    }
}
