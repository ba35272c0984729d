package chat;

import android.app.Activity;
import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.collection.LongSparseArray;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.service.voip.VoipCallLauncher;
import com.cyvevo.ondjoss.widget.ThumbnailTextHelper;

import app.chat.DefaultListCallback;
import app.chat.ListCallback;
import app.chat.MediaViewer;
import app.chat.Suggestion;
import app.chat.message.Chat;
import app.chat.message.MessageItem;
import app.chat.message.User;
import app.intent.MainScreenView;
import app.dispatch.ChatSyncManager;
import app.ui.MessageView;
import app.session.ChatManager;
import app.session.MessageHistory;
import app.session.MessageSender;
import app.util.DateFormatter;
import app.settings.AppPreferences;
import app.util.MediaFiles;
import app.util.SystemServices;
import app.util.Utils;
import db.cache.ChatStore;
import media.MediaItem;
import messages.GetMessageHistoryV2;
import messages.MessageBatch;
import messages.UrlRequest;
import net.tl.ListPayload;
import protocol.Message;
import sessionmanager.NetworkManager;
import standin.translate.Translator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The message data of the chat screen: the loaded history (newest first, paged from ChatStore),
 * the selection, search, reply/edit state and sending through MessageSender. The view only shows
 * what this class hands it.
 */
public class ChatPresenter<V extends ChatView> implements EventBus.EventListener,
        MessageListAdapter.MessageListDelegate, SwipeReplyCallback.SwipeActions {

    static final int PAGE_SIZE = 50;

    private final V view;
    private final Bundle arguments;
    private final long dialogId;
    private final ArrayList<MessageItem> messages = new ArrayList<>();
    private final LongSparseArray<MessageItem> selected = new LongSparseArray<>();
    private final ArrayList<Long> searchResults = new ArrayList<>();

    public boolean userInteracted;
    public boolean readMarked;
    public boolean loading;
    public boolean loadingNewer;
    public boolean scrolledToEnd = true;
    public boolean endReached;
    public int unreadCount;
    public long lastMessageId;
    public int lastMessageDate;
    public MessageItem scrollTarget;

    private String searchQuery;
    private int searchIndex = -1;
    private long highlightedId;
    /** The highlighted message is not loaded yet: each page loaded looks for it. */
    private boolean seeking;
    private MessageItem replyMessage;
    private MessageItem editedMessage;
    private CharSequence draft;
    private int savedPosition = -1;
    private int savedOffset = -1;
    private int mentionIndex;
    private boolean mentionShown;
    /** The link whose preview was last asked for, and that request. */
    private String previewUrl;
    private int previewRequest;

    /** Arguments: "chat_id" for a group, "recipient_id" for a user; optional "start_msg_id" to open at. */
    public ChatPresenter(V view, Bundle arguments) {
        this.view = view;
        this.arguments = arguments;
        long chatId = arguments.getLong("chat_id", 0L);
        this.dialogId = chatId != 0L ? -chatId : arguments.getInt("recipient_id", 0);
        this.highlightedId = arguments.getLong("start_msg_id", 0L);
    }

    public long getChatId() {
        return dialogId;
    }

    public boolean isGroup() {
        return dialogId < 0L;
    }

    public Chat getChat() {
        return isGroup() ? ChatManager.getInstance().getChat(-dialogId) : null;
    }

    public ArrayList<MessageItem> getMessages() {
        return messages;
    }

    // ---- history ----

    public void onViewReady() {
        EventBus bus = EventBus.getInstance();
        bus.addObserver(this, EventBus.NEW_MESSAGES);
        bus.addObserver(this, EventBus.messageSent);
        bus.addObserver(this, EventBus.messageStatusChanged);
        bus.addObserver(this, EventBus.unreadCleared);
        bus.addObserver(this, EventBus.userStatusChanged);
        bus.addObserver(this, EventBus.typingChanged);
        bus.addObserver(this, EventBus.USER_UPDATED);
        bus.addObserver(this, EventBus.chatUpdated);
        bus.addObserver(this, EventBus.SEARCH_RESULTS_LOADED);
        bus.addObserver(this, EventBus.repliesLoaded);
        bus.addObserver(this, EventBus.audioProgressChanged);
        bus.addObserver(this, EventBus.audioPlaybackStopped);
        bus.addObserver(this, EventBus.audioPlayStateChanged);
        bus.addObserver(this, EventBus.messageDeleted);
        Chat chat = getChat();
        User user = isGroup() ? null : ChatManager.getInstance().getUser((int) dialogId);
        if (chat != null) {
            view.setChatTitle(chat.title, false);
            view.applyChatRights(chat);
            ChatManager.getInstance().requestChat(chat.id);
        } else if (user != null) {
            view.setChatTitle(user.getDisplayName(), false);
            view.setStatus(DateFormatter.getInstance().formatStatus(user), 0);
        }
        loadOlder();
        openSharedMedia();
    }

    /**
     * Media shared into the program for this chat ("share_media_path" with its original paths,
     * copy and video flags, "compose_text_data" as caption) opens once in the editor; its send
     * button sends it here.
     */
    private void openSharedMedia() {
        ArrayList<String> paths = arguments.getStringArrayList("share_media_path");
        if (paths == null) {
            // A shared text alone waits in the compose field, once.
            if (arguments.getString("compose_text_data") != null) {
                view.replaceInput(arguments.getString("compose_text_data"));
                arguments.remove("compose_text_data");
            }
            return;
        }
        arguments.remove("share_media_path");
        ArrayList<String> originalPaths = arguments.getStringArrayList("share_media_original_path");
        boolean[] shouldCopy = arguments.getBooleanArray("share_media_should_copy");
        boolean[] isVideo = arguments.getBooleanArray("share_media_is_video");
        ArrayList<MediaItem> items = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            MediaItem item = new MediaItem(0, 0, 0, paths.get(i), isVideo[i] ? MediaFiles.getVideoDuration(paths.get(i)) : 0, isVideo[i]);
            item.originalPath = originalPaths.get(i);
            item.noCopy = !shouldCopy[i];
            items.add(item);
        }
        view.openMediaEditor(items, null, arguments.getString("compose_text_data"), new DefaultListCallback() {
            @Override
            public void onItemsReplaced(List<Suggestion> list) {
                ArrayList<MessageSender.Attachment> attachments = new ArrayList<>();
                for (Suggestion entry : list) {
                    MediaItem item = (MediaItem) entry;
                    MessageSender.Attachment attachment = new MessageSender.Attachment();
                    attachment.uri = item.getUri();
                    attachment.isVideo = item.isVideo;
                    attachment.caption = item.caption;
                    attachments.add(attachment);
                }
                MessageSender.sendAttachments(attachments, dialogId, true, view.getReplyMessage(), null);
                MediaViewer.getInstance().hide(false, false);
            }
        });
    }

    /** Loads the page of stored messages older than the oldest one shown. */
    public void loadOlder() {
        if (loading || endReached) {
            return;
        }
        loading = true;
        long offsetId = messages.isEmpty() ? 0L : messages.get(messages.size() - 1).getId();
        ChatStore store = ChatStore.getInstance();
        store.getStorageQueue().postRunnable(() -> {
            MessageBatch batch = store.getMessages(dialogId, offsetId, PAGE_SIZE, false);
            if (batch.messages.size() < PAGE_SIZE) {
                loadFromServer(offsetId, batch);
                return;
            }
            Utils.runOnUiThread(() -> onPageLoaded(batch.messages));
        });
    }

    /**
     * The store holds no full page: the server's page below offsetId is shown and stored instead
     * (the stored messages when the server cannot answer).
     */
    private void loadFromServer(long offsetId, MessageBatch stored) {
        GetMessageHistoryV2 request = new GetMessageHistoryV2();
        request.peer = MessageSender.peerOf(dialogId, 0);
        request.limit = PAGE_SIZE;
        request.maxId = offsetId;
        NetworkManager.getInstance().sendRequest(request, (response, error) -> Utils.runOnUiThread(() -> {
            if (error != null || response == null) {
                onPageLoaded(stored.messages);
                endReached = false;
                return;
            }
            ChatManager.getInstance().putUsers(response.users, false);
            ChatManager.getInstance().putChats(response.chats, false);
            // The server's copies name no local file: the sender's own files stay where the stored copies say.
            for (Message message : response.messages) {
                for (Message kept : stored.messages) {
                    if (kept.id == message.id && kept.attachPath != null) {
                        message.attachPath = kept.attachPath;
                        message.flags |= 0x200;
                    }
                }
            }
            ChatStore.getInstance().putMessages(response.messages);
            onPageLoaded(response.messages);
        }));
    }

    /** Appends a page (newest first) at the old end; a short page means the history start is reached. */
    void onPageLoaded(List<Message> page) {
        loading = false;
        int start = messages.size();
        ArrayList<MessageItem> items = new ArrayList<>();
        for (Message message : page) {
            // Messages that came in while the page loaded are listed already.
            if (!listed(message.id)) {
                items.add(new MessageItem(message, false, true));
            }
        }
        messages.addAll(items);
        // Replies quote messages that the page may not hold: those are fetched and attached.
        ChatSyncManager.getInstance().fetchReplies(items, dialogId);
        if (page.size() < PAGE_SIZE) {
            endReached = true;
        }
        if (start == 0 && !messages.isEmpty()) {
            lastMessageId = messages.get(0).getId();
            lastMessageDate = messages.get(0).message.date;
        }
        view.notifyRowsInserted(start, items.size());
        if (highlightedId != 0L && (start == 0 || seeking)) {
            jumpToMessage(highlightedId);
        }
    }

    private boolean listed(long id) {
        for (MessageItem item : messages) {
            if (item.getId() == id) {
                return true;
            }
        }
        return false;
    }

    public void onScrolled(int dx, int dy) {
        int last = view.getLastVisiblePosition();
        if (last >= messages.size() - 10) {
            loadOlder();
        }
        boolean atEnd = view.getFirstVisiblePosition() <= 0;
        if (atEnd != scrolledToEnd) {
            scrolledToEnd = atEnd;
            view.showScrollDownButton(!atEnd, true);
        }
    }

    public void onScrollStateChanged(int state) {
        if (state != 0) {
            userInteracted = true;
        }
    }

    public void saveScrollPosition(int position, int offset) {
        savedPosition = position;
        savedOffset = offset;
    }

    public void scrollToBottom() {
        view.scrollToBottom(true);
    }

    public boolean onScrollDownLongClicked() {
        view.scrollToBottom(false);
        return true;
    }

    public void onListScale(float scale) {
        view.invalidateList();
    }

    public void onUnreadCleared() {
        view.setScrollDownBadgeVisible(false);
    }

    public void onMessagesRead() {
        if (unreadCount > 0) {
            view.setScrollDownBadgeText(String.valueOf(unreadCount));
        } else {
            view.setScrollDownBadgeVisible(false);
        }
    }

    @Override
    public void onEvent(int id, Object... args) {
        if (id == EventBus.NEW_MESSAGES) {
            if ((Long) args[0] != dialogId) {
                return;
            }
            @SuppressWarnings("unchecked")
            ArrayList<MessageItem> items = (ArrayList<MessageItem>) args[1];
            int added = 0;
            for (MessageItem item : items) {
                // A message sent again (retry), or one the first page brought, is shown already.
                if (listed(item.getId())) {
                    continue;
                }
                added++;
                messages.add(0, item);
                lastMessageId = item.getId();
                lastMessageDate = item.message.date;
                if (!item.isOutgoing()) {
                    unreadCount++;
                }
            }
            view.notifyRowsInserted(0, added);
            ChatSyncManager.getInstance().fetchReplies(items, dialogId);
            if (scrolledToEnd) {
                view.scrollToBottom(true);
            }
        } else if (id == EventBus.messageSent) {
            if ((Long) args[3] != dialogId) {
                return;
            }
            long oldId = (Long) args[0];
            long newId = (Long) args[1];
            if (lastMessageId == oldId) {
                lastMessageId = newId;
            }
            view.refreshMessage(newId);
            view.updateMessage((MessageItem) args[2]);
        } else if (id == EventBus.messageStatusChanged) {
            if ((Long) args[1] == dialogId) {
                view.refreshMessage((Long) args[0]);
            }
        } else if (id == EventBus.SEARCH_RESULTS_LOADED) {
            if ((Integer) args[0] == searchId() && searchQuery != null) {
                onSearchResult((Long) args[1], (Integer) args[4], (Integer) args[5]);
            }
        } else if (id == EventBus.unreadCleared) {
            // Read by the other side up to a max id: our messages up to it turn read.
            Long maxId = ((androidx.collection.LongSparseArray<Long>) args[1]).get(dialogId);
            for (MessageItem item : maxId == null ? new ArrayList<MessageItem>() : messages) {
                if (item.isOutgoing() && item.isUnread() && item.getId() > 0 && item.getId() <= maxId) {
                    item.markRead();
                    view.updateMessage(item);
                }
            }
        } else if (id == EventBus.USER_UPDATED) {
            // A user's new name: the 1:1 header shows the other user's.
            User user = isGroup() ? null : ChatManager.getInstance().getUser((int) dialogId);
            if (user != null) {
                view.setChatTitle(user.getDisplayName(), false);
            }
        } else if (id == EventBus.chatUpdated) {
            // The group's new name or rights, as the server pushed them.
            Chat chat = getChat();
            if (chat != null && (Long) args[0] == chat.id) {
                view.setChatTitle(chat.title, false);
                view.applyChatRights(chat);
            }
        } else if (id == EventBus.userStatusChanged || id == EventBus.typingChanged) {
            if ((Long) args[0] == dialogId) {
                showPeerStatus();
            }
        } else if (id == EventBus.repliesLoaded) {
            if ((Long) args[0] == dialogId) {
                view.reloadMessages();
            }
        } else if (id == EventBus.audioProgressChanged) {
            view.refreshVoiceMessages((Long) args[0]);
        } else if (id == EventBus.audioPlaybackStopped) {
            // Its row shows play again, at the position it stopped.
            view.updateMessage((MessageItem) args[0]);
        } else if (id == EventBus.audioPlayStateChanged) {
            view.updateAudioBanner();
        } else if (id == EventBus.messageDeleted) {
            // Deleted here, by the other side or from the media viewer: their rows go.
            for (int i = messages.size() - 1; (Long) args[1] == dialogId && i >= 0; i--) {
                if (((List<?>) args[0]).contains(messages.get(i).getId())) {
                    messages.remove(i);
                    view.notifyRowRemoved(i);
                }
            }
        }
    }

    /** Under the chat's title: "typing…" while another member types, else the other user online, or when last seen. */
    private void showPeerStatus() {
        User user = isGroup() ? null : ChatManager.getInstance().getUser((int) dialogId);
        if (isTyping() || isGroup()) {
            view.setStatus(isTyping() ? AppShell.getLocalizedString(com.cyvevo.ondjoss.R.string.typing) : "", 0);
        } else if (user != null) {
            view.setStatus(DateFormatter.getInstance().formatStatus(user), 0);
        }
    }

    public void detach() {
        EventBus bus = EventBus.getInstance();
        bus.removeObserver(this, EventBus.NEW_MESSAGES);
        bus.removeObserver(this, EventBus.messageSent);
        bus.removeObserver(this, EventBus.messageStatusChanged);
        bus.removeObserver(this, EventBus.unreadCleared);
        bus.removeObserver(this, EventBus.userStatusChanged);
        bus.removeObserver(this, EventBus.typingChanged);
        bus.removeObserver(this, EventBus.USER_UPDATED);
        bus.removeObserver(this, EventBus.chatUpdated);
        bus.removeObserver(this, EventBus.SEARCH_RESULTS_LOADED);
        bus.removeObserver(this, EventBus.repliesLoaded);
        bus.removeObserver(this, EventBus.audioProgressChanged);
        bus.removeObserver(this, EventBus.audioPlaybackStopped);
        bus.removeObserver(this, EventBus.audioPlayStateChanged);
        bus.removeObserver(this, EventBus.messageDeleted);
    }

    // ---- sending ----

    public void sendMessage(CharSequence text, boolean silent, boolean scheduled) {
        if (text == null || text.toString().trim().isEmpty() || isInputLocked()) {
            return;
        }
        if (editedMessage != null) {
            editedMessage.message.text = text.toString();
            view.updateMessage(editedMessage);
            editedMessage = null;
            view.cancelEdit();
        } else {
            MessageSender.getInstance().sendMessage(text.toString(), dialogId, view.getReplyMessage(), null, null, null,
                    null, null, null, silent, null, null, null, null, null, 0, 0, null, null);
        }
        replyMessage = null;
        draft = null;
        view.resetInput();
        view.scrollToBottom(false);
    }

    public void sendCommand(CharSequence text) {
        sendMessage(text, false, false);
    }

    public void cancelSending(MessageItem message) {
        int index = messages.indexOf(message);
        if (index >= 0) {
            messages.remove(index);
            view.notifyRowRemoved(index);
        }
    }

    public void saveDraft(CharSequence text) {
        draft = text;
        view.setDrawerCaption(text == null ? null : text.toString());
    }

    public CharSequence getDraft() {
        return draft;
    }

    public MessageItem getEditedMessage() {
        return editedMessage;
    }

    public MessageItem getReplyMessage() {
        return replyMessage;
    }

    /**
     * In a group, a word typed after "@" at the end of the input offers the members whose name
     * holds it (the members come with the chat's info); the list closes once no such word is typed.
     */
    public void onInputTextChanged(CharSequence text) {
        draft = text;
        requestPreview(text);
        calls.CallSnapshot snapshot = isGroup() ? ChatManager.getInstance().getCallSnapshot(-dialogId) : null;
        String query = mentionQuery(text);
        if (snapshot == null || snapshot.group == null || query == null && !mentionShown) {
            return;
        }
        ArrayList<Integer> userIds = new ArrayList<>();
        for (group.GroupMember member : query == null ? new ArrayList<group.GroupMember>() : snapshot.group.members) {
            User user = ChatManager.getInstance().getUser(member.userId);
            if (user != null && !user.isSelf() && user.getDisplayName().toLowerCase().contains(query.toLowerCase())) {
                userIds.add(user.id);
            }
        }
        mentionShown = query != null;
        view.showMentionSuggestions(query == null ? "" : query, userIds);
    }

    /**
     * The first link in the text is asked for its preview once; the bar shows the answer while that
     * link is still the one typed, and a text without a link hides it.
     */
    private void requestPreview(CharSequence text) {
        java.util.regex.Matcher link = android.util.Patterns.WEB_URL.matcher(text == null ? "" : text);
        String url = link.find() ? link.group() : null;
        if (url == null ? previewUrl == null : url.equals(previewUrl)) {
            return;
        }
        previewUrl = url;
        NetworkManager.getInstance().postCancelRequest(previewRequest, false);
        view.setWebPage(false, null);
        if (url != null) {
            UrlRequest request = new UrlRequest();
            request.url = url;
            previewRequest = NetworkManager.getInstance().sendRequest(request, (page, error) -> Utils.runOnUiThread(() -> {
                if (page != null && url.equals(previewUrl)) {
                    view.setWebPage(true, page);
                }
            }));
        }
    }

    /** The word after the last "@" when the input ends with it, else null. */
    private static String mentionQuery(CharSequence text) {
        String input = text == null ? "" : text.toString();
        int at = input.lastIndexOf('@');
        if (at < 0 || at > 0 && !Character.isWhitespace(input.charAt(at - 1))) {
            return null;
        }
        String query = input.substring(at + 1);
        return query.matches("\\S*") ? query : null;
    }

    public void onInputFocused() {
        userInteracted = true;
    }

    public void onEmojiButtonClicked() {
        view.closeInputPanels();
    }

    public void onKeyboardButtonClicked(int button) {
        view.closeInputPanels();
    }

    /** The picked member's name takes the place of the word typed after "@". */
    public void insertMention(String username) {
        String query = mentionQuery(draft);
        if (query != null) {
            String text = draft.toString();
            view.replaceInput(text.substring(0, text.length() - query.length()) + username + " ");
        } else {
            view.insertText("@" + username + " ", -1);
        }
    }

    public void onPhotoCaptured(String path) {
        view.openSingleMediaEditor(path, false, view.getChatTitle(), 0, null, null);
    }

    public void onVideoCaptured(File file, int duration) {
        view.openSingleMediaEditor(file.getAbsolutePath(), true, view.getChatTitle(), 0, null, null);
    }

    public void onDrawerStateChanged(int state) {
    }

    public void onActivityResult(int requestCode, int resultCode, Bundle data) {
        // The forward picker returns the dialog ids picked ("ids").
        if (requestCode == 9 && resultCode == -1 && data != null && data.getSerializable("ids") != null) {
            for (Object target : (ArrayList<?>) data.getSerializable("ids")) {
                MessageSender.getInstance().forwardMessages(new ArrayList<>(selectedList()), (Long) target);
            }
            view.finishActionMode();
        }
    }

    // ---- state ----

    public boolean isBlocked() {
        return false;
    }

    public boolean isReadOnly() {
        return isGroup() && getChat() == null;
    }

    public boolean isInputLocked() {
        return isBlocked() || isReadOnly();
    }

    public boolean isMediaRestricted() {
        Chat chat = getChat();
        return chat != null && !chat.canSendMedia();
    }

    public boolean isLightTheme() {
        return true;
    }

    public boolean canCall() {
        return !isGroup() && !isBlocked();
    }

    public boolean canShare() {
        return true;
    }

    public boolean canTranslate() {
        return AppPreferences.getInstance().isTranslationEnabled();
    }

    // ---- selection ----

    public boolean isSelectionMode() {
        return selected.size() > 0;
    }

    public boolean isSelected(MessageItem message) {
        return selected.indexOfKey(message.getId()) >= 0;
    }

    /** Adds or removes the message; service messages cannot be selected. */
    public boolean toggleSelection(MessageItem message) {
        if (message.isService()) {
            return false;
        }
        if (isSelected(message)) {
            selected.remove(message.getId());
        } else {
            selected.put(message.getId(), message);
        }
        if (selected.size() == 0) {
            view.finishActionMode();
        }
        return true;
    }

    public LongSparseArray<MessageItem> getSelected() {
        return selected;
    }

    private List<MessageItem> selectedList() {
        ArrayList<MessageItem> list = new ArrayList<>();
        for (int i = 0; i < selected.size(); i++) {
            list.add(selected.valueAt(i));
        }
        return list;
    }

    public void onActionModeStarted() {
    }

    public void onActionModeFinished() {
        selected.clear();
        view.clearActivatedViews();
    }

    /**
     * Asks first: own sent messages may go for everyone, a kept file may go from the phone (the
     * options' order in the screen's dialog). Then the server deletes them and the rows go.
     */
    public void deleteSelected() {
        List<MessageItem> list = selectedList();
        boolean canRevoke = true;
        boolean hasFile = false;
        for (MessageItem message : list) {
            canRevoke &= message.isOutgoing() && message.getId() > 0L;
            hasFile |= !Utils.isEmpty(message.getFilePath());
        }
        boolean revocable = canRevoke;
        User user = isGroup() ? null : ChatManager.getInstance().getUser((int) dialogId);
        view.showDeleteDialog(user == null ? null : user.getDisplayName(), list.size(), false, hasFile, canRevoke,
                new ArrayList<>(), false, options -> {
            ArrayList<Long> ids = new ArrayList<>();
            for (MessageItem message : list) {
                ids.add(message.getId());
                if (options.get(revocable ? 1 : 0) && !Utils.isEmpty(message.getFilePath())) {
                    new File(message.getFilePath()).delete();
                }
                int index = messages.indexOf(message);
                if (index >= 0) {
                    messages.remove(index);
                    view.notifyRowRemoved(index);
                }
            }
            ChatManager.getInstance().deleteMessages(dialogId, ids, revocable && options.get(0));
            view.finishActionMode();
        });
    }

    public void forwardSelected() {
        view.openForwardPicker(false);
    }

    public void replyToSelected() {
        List<MessageItem> list = selectedList();
        if (list.size() == 1) {
            replyMessage = list.get(0);
            view.setReplyMessage(replyMessage, replyMessage.isOut() ? null : ChatManager.getInstance().getUser(replyMessage.message.fromId));
        }
        view.finishActionMode();
    }

    public void replyPrivately() {
        List<MessageItem> list = selectedList();
        if (list.size() == 1) {
            view.openPrivateChat(list.get(0), list.get(0).message.fromId);
        }
        view.finishActionMode();
    }

    public void copySelected() {
        List<MessageItem> list = selectedList();
        Collections.reverse(list);
        StringBuilder text = new StringBuilder();
        for (MessageItem message : list) {
            if (message.message.text != null) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(message.message.text);
            }
        }
        SystemServices.getClipboardManager().setPrimaryClip(ClipData.newPlainText("", text));
        view.finishActionMode();
    }

    /** The selected messages' files are copied to the phone's Downloads; a toast tells how it went. */
    public void copySelectedToDownloads() {
        for (MessageItem message : selectedList()) {
            ChatSyncManager.getInstance().saveMediaAsync(message,
                    result -> Toast.makeText(AppShell.context, result, Toast.LENGTH_SHORT).show());
        }
        view.finishActionMode();
    }

    /** Stars the selected messages, or unstars them when all are starred already. */
    public void toggleFavoriteSelected() {
        boolean marked = false;
        ArrayList<Long> ids = new ArrayList<>();
        for (MessageItem message : selectedList()) {
            marked |= !message.isStarred();
            ids.add(message.getId());
        }
        for (MessageItem message : selectedList()) {
            message.message.flags = marked ? message.message.flags | 16384 : message.message.flags & ~16384;
        }
        ChatManager.getInstance().setFavorites(ids, marked, dialogId, 0);
        view.finishActionMode();
    }

    public void shareSelected() {
        List<MessageItem> list = selectedList();
        if (list.size() == 1 && !Utils.isEmpty(list.get(0).getFilePath())) {
            MessageItem message = list.get(0);
            String text = Utils.isBlank(message.message.text) ? message.getCaption() : message.message.text;
            view.shareFile(new File(message.getFilePath()), text, message.getMimeType(), message.message.entities);
        }
        view.finishActionMode();
    }

    public void retrySelected() {
        for (MessageItem message : selectedList()) {
            if (message.isFailed()) {
                MessageSender.getInstance().resend(message, true);
            }
        }
        view.finishActionMode();
    }

    public void showSelectedInfo() {
        List<MessageItem> list = selectedList();
        if (list.size() == 1) {
            view.openMessageInfo(list.get(0));
        }
        view.finishActionMode();
    }

    /**
     * The selected message's text (or caption) put into the translator's language, or into one the
     * user chooses when none is set.
     */
    public void translateSelected() {
        List<MessageItem> list = selectedList();
        view.finishActionMode();
        if (list.size() != 1) {
            return;
        }
        MessageItem message = list.get(0);
        String text = Utils.isBlank(message.message.text) ? message.getCaption() : message.message.text;
        String[] languages = AppPreferences.getInstance().getLangsToIgnoreOnTranslate();
        if (languages.length > 0 && !Utils.isBlank(languages[0])) {
            showTranslated(text, languages[0]);
        } else {
            view.chooseTranslationLanguage(language -> showTranslated(text, language));
        }
    }

    private void showTranslated(String text, String language) {
        view.showTranslation(Translator.translate(text, language), view.getChatTitle(), !isInputLocked());
    }

    // ---- search ----

    /**
     * The loaded messages holding the text are marked at once; the server's results (through
     * MessageHistory) then lead the navigation. While searching, the calendar offers the days
     * from the oldest loaded message to today.
     */
    public void setSearchQuery(String query) {
        searchQuery = query == null || query.isEmpty() ? null : query;
        searchResults.clear();
        searchIndex = -1;
        if (searchQuery != null) {
            MessageHistory.getInstance().navigate(dialogId, searchQuery, searchId(), 0);
            if (!messages.isEmpty()) {
                view.setSearchDateRange(messages.get(messages.size() - 1).message.date * 1000L, System.currentTimeMillis());
            }
            String lower = searchQuery.toLowerCase();
            for (MessageItem message : messages) {
                String text = message.message.text;
                if (text != null && text.toLowerCase().contains(lower)) {
                    searchResults.add(message.getId());
                }
            }
            if (!searchResults.isEmpty()) {
                searchIndex = 0;
                jumpToMessage(searchResults.get(0));
            }
        }
        view.updateSearchNav(searchIndex, searchResults.size(), searchResults.size());
        view.refreshVisibleMessages();
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public boolean isSearchMatch(long messageId) {
        return searchResults.contains(messageId);
    }

    public void nextSearchResult() {
        moveSearch(1);
    }

    public void previousSearchResult() {
        moveSearch(-1);
    }

    private void moveSearch(int step) {
        if (searchIndex >= 0 && MessageHistory.getInstance().containsId(searchResults.get(searchIndex))) {
            MessageHistory.getInstance().navigate(dialogId, null, searchId(), step > 0 ? 1 : 2);
            return;
        }
        int next = searchIndex + step;
        if (next < 0 || next >= searchResults.size()) {
            return;
        }
        searchIndex = next;
        jumpToMessage(searchResults.get(next));
        view.updateSearchNav(searchIndex, searchResults.size(), searchResults.size());
    }

    /** The server's result at this position of its total: marked and shown. */
    private void onSearchResult(long messageId, int position, int total) {
        if (messageId != 0L && !searchResults.contains(messageId)) {
            searchResults.add(position < searchResults.size() ? position : searchResults.size(), messageId);
        }
        searchIndex = searchResults.indexOf(messageId);
        if (messageId != 0L) {
            jumpToMessage(messageId);
        }
        view.updateSearchNav(position, total, total);
        view.refreshVisibleMessages();
    }

    private int searchId() {
        return System.identityHashCode(this);
    }

    public void closeSearch() {
        setSearchQuery(null);
    }

    public void jumpToDate(long date) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).message.date * 1000L >= date) {
                view.scrollToPosition(i, 0);
                return;
            }
        }
    }

    public void jumpToMessage(long messageId) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId() == messageId) {
                highlightedId = messageId;
                scrollTarget = messages.get(i);
                view.scrollToPosition(i, 0);
                seeking = false;
                return;
            }
        }
        // Not loaded yet: the older pages are loaded until it is.
        highlightedId = messageId;
        seeking = true;
        loadOlder();
    }

    public boolean isHighlighted(long messageId) {
        return messageId == highlightedId;
    }

    public void jumpToNextMention() {
        for (int i = mentionIndex; i < messages.size(); i++) {
            String text = messages.get(i).message.text;
            if (text != null && text.contains("@")) {
                mentionIndex = i + 1;
                view.scrollToPosition(i, 0);
                return;
            }
        }
        mentionIndex = 0;
        view.showMentionButton(false, true);
    }

    // ---- screen actions ----

    /**
     * In selection mode the list's click listener selects or unselects the message. Else a contact
     * card opens the contact's info; a photo or video opens in the viewer once its file is here:
     * received and downloaded, or sent from this device.
     */
    public void onMessageClicked(MessageItem message) {
        message.checkFiles();
        if (isSelectionMode()) {
            return;
        } else if (message.message.media instanceof ListPayload) {
            view.openContact(message);
        } else if (message.isPhoto() || message.isVideo() || message.isGif() && message.hasMediaFile()) {
            // A photo or video not on the device yet is fetched from the viewer.
            view.openMediaViewer(Collections.singletonList(message), 0, null, 0);
        } else if (message.hasMediaFile()) {
            // Any other file goes to the system's viewer.
            view.openFile(message, new File(message.getFilePath()));
        }
    }

    public void openMediaFile(String path, boolean isVideo, long messageId, int index, String title, ListCallback callback) {
        view.openSingleMediaEditor(path, isVideo, title, 0, null, callback);
    }

    public void onAudioBannerClicked(MessageItem message) {
        if (message != null) {
            jumpToMessage(message.getId());
        }
    }

    public void onHeaderClicked() {
        openDetails();
    }

    public void openDetails() {
        view.openProfile(dialogId, true, null);
    }

    public void openSharedFiles() {
        view.openChatFiles(dialogId);
    }

    public void openImportantMessages() {
        view.openFavorites(dialogId);
    }

    /** The user's own contact (name, phone as a mobile number) goes to this chat as a contact message. */
    public void shareMyContact() {
        User self = AppPreferences.getInstance().getCurrentUser();
        ListPayload contact = new ListPayload();
        contact.label = self.getDisplayName();
        contact.userId = self.id;
        contact.strings.add(self.e164Phone);
        contact.ints.add(2);
        // As read back from the wire, for the bubble.
        contact.contactName = contact.label;
        contact.phoneNumbers = contact.strings;
        MessageSender.getInstance().sendPayload(contact, dialogId, view.getReplyMessage());
    }

    public void addToHomeScreen() {
        view.showWidgetPicker();
    }

    public void startCall(Activity activity) {
        if (canCall()) {
            view.chooseCallType(video -> view.requestCallPermissions(video,
                    () -> VoipCallLauncher.start(ChatManager.getInstance().getUser((int) dialogId), video, activity, null)));
        }
    }
    // ---- message list rows (rows are message indices: the list shows no typing row) ----

    private MessageItem messageAtRow(int position) {
        return position >= 0 && position < messages.size() ? messages.get(position) : null;
    }

    @Override
    public boolean canReply(int position) {
        MessageItem message = messageAtRow(position);
        return message != null && message.getId() > 0L && !message.isServiceMessage() && !isReadOnly();
    }

    @Override
    public void onReply(int position) {
        MessageItem message = messageAtRow(position);
        if (message != null) {
            onMessageReply(message);
        }
    }

    @Override
    public String getHighlightedText() {
        return searchQuery;
    }

    @Override
    public float getTextSize() {
        return app.settings.AppPreferences.getInstance().getFontSize();
    }

    /** The footer (a loading row above the oldest message) shows until the history start is reached. */
    @Override
    public boolean hasFooter() {
        return endReached;
    }

    @Override
    public boolean isDarkTheme() {
        return !isLightTheme();
    }

    @Override
    public boolean isGrouped() {
        return isGroup();
    }

    @Override
    public boolean isHeaderHidden() {
        return true;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean isMessageBlinking(long messageId) {
        return isHighlighted(messageId);
    }

    @Override
    public boolean isMessageHighlighted(long messageId) {
        return isSearchMatch(messageId);
    }

    @Override
    public boolean isMessagePending(MessageItem messageItem) {
        return messageItem.isSending();
    }

    @Override
    public boolean isMessageSelected(MessageItem messageItem) {
        return isSelected(messageItem);
    }

    @Override
    public boolean isTyping() {
        return ChatManager.getInstance().isPeerTyping(dialogId);
    }

    /**
     * A long press copies the link; a tap opens it: a link of the program's web host to a group
     * opens its preview, one to a user that user's chat (as the program opens such links), others
     * the browser.
     */
    @Override
    public void onLinkClick(String url, MessageItem messageItem, boolean longPress) {
        String path = url.startsWith(ChatManager.getInstance().baseUrl + "/") ? Uri.parse(url).getPath() : "";
        if (longPress) {
            onTextSelected(url);
        } else if (path.startsWith("/group/")) {
            view.openGroupLink(url);
        } else if (path.startsWith("/u/") && view.getActivity() instanceof MainScreenView) {
            ((MainScreenView) view.getActivity()).openDeepLink(null, path.substring(3), null, null);
        } else {
            view.openUrl(url);
        }
    }

    /**
     * A contact card's button invites a contact who is not on the app (by SMS to the card's
     * numbers) or opens the one who is; elsewhere it acts as a tap.
     */
    @Override
    public void onMessageAction(MessageItem messageItem) {
        if (messageItem.message.media instanceof ListPayload && messageItem.message.media.userId == 0L) {
            view.sendInvites(((ListPayload) messageItem.message.media).strings);
        } else if (messageItem.message.media instanceof ListPayload) {
            view.openProfile(messageItem.message.media.userId, true, null);
        } else {
            onMessageClicked(messageItem);
        }
    }

    @Override
    public void onMessageBound(MessageView messageView, MessageItem messageItem) {
        view.updateActivatedState(messageItem, messageView);
    }

    @Override
    public void onMessageClick(MessageView messageView, int position) {
        onMessageClicked(messageView.getMessage());
    }

    @Override
    public void onMessageDelete(MessageItem messageItem) {
        selected.clear();
        selected.put(messageItem.getId(), messageItem);
        deleteSelected();
    }

    @Override
    public void onMessageEdit(MessageItem messageItem) {
        editedMessage = messageItem;
        view.replaceInput(messageItem.message.text);
    }

    @Override
    public void onMessageLongClick(MessageItem messageItem, View anchor) {
        // The list's long-click listener selects the message.
    }

    @Override
    public void onMessageRemove(MessageItem messageItem) {
        // The list hands on each outgoing message not read yet as its row shows: it stays.
        MessageDelegateDefaults.onMessageRemoved(this, messageItem);
    }

    @Override
    public void onMessageReply(MessageItem messageItem) {
        replyMessage = messageItem;
        view.setReplyMessage(messageItem, messageItem.isOut() ? null : ChatManager.getInstance().getUser(messageItem.message.fromId));
    }

    @Override
    public void onMessageResend(MessageItem messageItem) {
        if (messageItem.isFailed()) {
            MessageSender.getInstance().resend(messageItem, true);
        }
    }

    @Override
    public void onMessageUpdate(MessageItem messageItem, MessageView messageView, boolean animated) {
        view.updateMessage(messageItem);
    }

    @Override
    public void onRefresh() {
        loadOlder();
    }

    /** A swipe carried to the full width (offset 1) replies to the message. */
    @Override
    public void onSwipeMessage(float offset, MessageItem messageItem) {
        if (Math.abs(offset) >= 1.0F && !isReadOnly()) {
            onMessageReply(messageItem);
        }
    }

    @Override
    public void onTextSelected(String text) {
        SystemServices.getClipboardManager().setPrimaryClip(ClipData.newPlainText("text", text));
    }

    @Override
    public void runOnUi(Runnable runnable) {
        Utils.runOnUiThread(runnable);
    }

    @Override
    public void scrollToPosition(int position) {
        view.scrollToPosition(position, 0);
    }

    @Override
    public void showMessageMenu(MessageItem messageItem, ThumbnailTextHelper.PreviewItem selectedItem) {
        if (!isSelected(messageItem)) {
            toggleSelection(messageItem);
        }
        view.updateActionMode(selected);
    }

    @Override
    public void showMessageOptions(MessageItem messageItem, boolean firstInGroup, View anchor, boolean edited) {
        view.onMessageLongClick(anchor, false);
    }

    @Override
    public void showTextPrompt(String text) {
        view.showTranslation(text, view.getChatTitle(), false);
    }
}
