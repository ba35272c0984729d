package chat;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.collection.LongSparseArray;

import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.widget.ThumbnailTextHelper;

import app.chat.DefaultListCallback;
import app.chat.ListCallback;
import app.chat.MediaViewer;
import app.chat.Suggestion;
import app.chat.message.Chat;
import app.chat.message.MessageItem;
import app.chat.message.User;
import app.ui.MessageView;
import app.session.ChatManager;
import app.session.MessageSender;
import app.util.DateFormatter;
import app.util.MediaFiles;
import app.util.SystemServices;
import app.util.Utils;
import db.cache.ChatStore;
import media.MediaItem;
import messages.GetMessageHistoryV2;
import messages.MessageBatch;
import protocol.Message;
import sessionmanager.NetworkManager;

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
    private MessageItem replyMessage;
    private MessageItem editedMessage;
    private CharSequence draft;
    private int savedPosition = -1;
    private int savedOffset = -1;
    private int mentionIndex;

    /** Arguments: "chat_id" for a group, "recipient_id" for a user; optional "message_id" to open at. */
    public ChatPresenter(V view, Bundle arguments) {
        this.view = view;
        this.arguments = arguments;
        long chatId = arguments.getLong("chat_id", 0L);
        this.dialogId = chatId != 0L ? -chatId : arguments.getInt("recipient_id", 0);
        this.highlightedId = arguments.getLong("message_id", 0L);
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
        bus.addObserver(this, EventBus.USER_UPDATED);
        bus.addObserver(this, EventBus.chatUpdated);
        showPeerStatus();
        Chat chat = getChat();
        if (chat != null) {
            view.setChatTitle(chat.title, false);
            view.applyChatRights(chat);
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
                MessageSender.sendAttachments(attachments, dialogId, true, replyMessage, null);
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
                return;
            }
            // The batch's lists are crossed: chats holds the users and users the chats.
            ChatManager.getInstance().putUsers(response.chats, false);
            ChatManager.getInstance().putChats(response.users, false);
            ChatStore.getInstance().putMessages(response.messages);
            onPageLoaded(response.messages);
        }));
    }

    /** Appends a page (newest first) at the old end; a short page means the history start is reached. */
    void onPageLoaded(List<Message> page) {
        loading = false;
        int start = messages.size();
        for (Message message : page) {
            messages.add(new MessageItem(message, false, false));
        }
        if (page.size() < PAGE_SIZE) {
            endReached = true;
        }
        if (start == 0 && !messages.isEmpty()) {
            lastMessageId = messages.get(0).getId();
            lastMessageDate = messages.get(0).message.date;
        }
        view.notifyRowsInserted(start, page.size());
        if (highlightedId != 0L && start == 0) {
            jumpToMessage(highlightedId);
        }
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
            for (MessageItem item : items) {
                messages.add(0, item);
                lastMessageId = item.getId();
                lastMessageDate = item.message.date;
                if (!item.isOutgoing()) {
                    unreadCount++;
                }
            }
            view.notifyRowsInserted(0, items.size());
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
        } else if (id == EventBus.messageStatusChanged) {
            if ((Long) args[1] == dialogId) {
                view.refreshMessage((Long) args[0]);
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
        } else if (id == EventBus.userStatusChanged) {
            if ((Long) args[0] == dialogId) {
                showPeerStatus();
            }
        }
    }

    /** Under a 1:1 chat's title: the other user online, or when last seen. */
    private void showPeerStatus() {
        User user = isGroup() ? null : ChatManager.getInstance().getUser((int) dialogId);
        if (user != null) {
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
        bus.removeObserver(this, EventBus.USER_UPDATED);
        bus.removeObserver(this, EventBus.chatUpdated);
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
            MessageSender.getInstance().sendMessage(text.toString(), dialogId, replyMessage, null, null, null,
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

    public void onInputTextChanged(CharSequence text) {
        draft = text;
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

    public void insertMention(String username) {
        view.insertText("@" + username + " ", -1);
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
        if (requestCode == 9 && resultCode == -1 && data != null) {
            long target = data.getLong("dialog_id", 0L);
            if (target != 0L) {
                MessageSender.getInstance().forwardMessages(new ArrayList<>(selectedList()), target);
                view.finishActionMode();
            }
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
        return false;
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

    public void deleteSelected() {
        for (MessageItem message : selectedList()) {
            int index = messages.indexOf(message);
            if (index >= 0) {
                messages.remove(index);
                view.notifyRowRemoved(index);
            }
        }
        view.finishActionMode();
    }

    public void forwardSelected() {
        view.openForwardPicker(false);
    }

    public void replyToSelected() {
        List<MessageItem> list = selectedList();
        if (list.size() == 1) {
            replyMessage = list.get(0);
            view.setReplyMessage(replyMessage, null);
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

    public void copySelectedToDownloads() {
        view.finishActionMode();
    }

    public void toggleFavoriteSelected() {
        view.finishActionMode();
    }

    public void shareSelected() {
        List<MessageItem> list = selectedList();
        if (list.size() == 1 && list.get(0).message.text != null) {
            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, list.get(0).message.text);
            Activity activity = view.getActivity();
            if (activity != null) {
                activity.startActivity(Intent.createChooser(intent, null));
            }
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

    public void translateSelected() {
        view.finishActionMode();
    }

    // ---- search ----

    public void setSearchQuery(String query) {
        searchQuery = query == null || query.isEmpty() ? null : query;
        searchResults.clear();
        searchIndex = -1;
        if (searchQuery != null) {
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
        int next = searchIndex + step;
        if (next < 0 || next >= searchResults.size()) {
            return;
        }
        searchIndex = next;
        jumpToMessage(searchResults.get(next));
        view.updateSearchNav(searchIndex, searchResults.size(), searchResults.size());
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
                return;
            }
        }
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

    public void onMessageClicked(MessageItem message) {
        if (isSelectionMode()) {
            toggleSelection(message);
            view.updateActionMode(selected);
        } else if (message.hasMediaFile) {
            view.openMediaViewer(Collections.singletonList(message), 0, null, 0);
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

    public void shareMyContact() {
        view.openAttachmentMenu(dialogId);
    }

    public void addToHomeScreen() {
        view.showWidgetPicker();
    }

    public void startCall(Activity activity) {
        if (canCall()) {
            view.chooseCallType(video -> view.requestCallPermissions(video, () -> { }));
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
        return false;
    }

    /** A long press copies the link; a tap opens it. */
    @Override
    public void onLinkClick(String url, MessageItem messageItem, boolean longPress) {
        if (longPress) {
            onTextSelected(url);
        } else {
            view.openUrl(url);
        }
    }

    @Override
    public void onMessageAction(MessageItem messageItem) {
        onMessageClicked(messageItem);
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
        view.onMessageLongClick(anchor, false);
    }

    @Override
    public void onMessageRemove(MessageItem messageItem) {
        // The list hands on each outgoing message not read yet as its row shows: it stays.
        MessageDelegateDefaults.onMessageRemoved(this, messageItem);
    }

    @Override
    public void onMessageReply(MessageItem messageItem) {
        replyMessage = messageItem;
        view.setReplyMessage(messageItem, null);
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
