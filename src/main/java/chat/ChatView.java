/*
 * Declares, on top of BaseView, the operations the chat screen's UI offers: opening other screens,
 * moving and refreshing the message list, driving the input composer, showing dialogs, badges and
 * banners, and asking for runtime permissions. Callers pass plain values and message objects, and
 * no method here returns a View. Steps that need a permission or a user choice take a Runnable or
 * Consumer, so the outcome comes back through that callback and not through a return value. The
 * getters supply list geometry, ids and flags that a caller reads before it decides what to call
 * next.
 */
package chat;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;

import androidx.collection.LongSparseArray;

import net.tl.WebPage;

import app.chat.ListCallback;
import app.chat.message.Chat;
import app.chat.message.MessageItem;
import app.chat.message.User;

import app.base.BaseView;

import app.ui.MessageView;

import app.wire.core.Variant;

import media.MediaItem;

import calls.CallSnapshot;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

interface ChatView extends BaseView {
    android.app.Activity getActivity();

    void openPrivateChat(MessageItem message, int userId);

    /**
     * Returns nothing directly: the long and the int reach the caller only through the consumer,
     * so code after this call must not assume they have already arrived.
     */
    void getScrollAnchor(List<MessageItem> messages, BiConsumer<Long, Integer> consumer);

    void hideProgressOverlay();

    void updateActivatedState(MessageItem message, View view);

    void showInputNotice(String text, Runnable action);

    void showFeedbackDialog(String text, int first, int second);

    void openMediaViewer(List<MessageItem> messages, int index, MessageView view, int position);

    void setScrollDownBadgeText(String text);

    void showTranslation(String text, String title, boolean canReplace);

    /**
     * The permission requests take the next step as a Runnable (contacts takes a
     * Consumer<Boolean>), so callers put the follow-up work inside the callback and not after the
     * call.
     */
    void requestCallPermissions(boolean video, Runnable runnable);

    void invalidateMenu();

    /**
     * Takes the message id and the index next to the path, with a ListCallback for the outcome;
     * openMediaEditor and openSingleMediaEditor use the same callback style for a list of entries
     * and for a single path.
     */
    void openMediaFile(String path, boolean isVideo, long messageId, int index, String title, ListCallback callback);

    void scrollToPositionAnimated(int position, int offset, boolean animated);

    boolean isInputLocked();

    int getListPaddingTop();

    void hideProgressBanner();

    void requestStoragePermission(Runnable runnable);

    /**
     * The single-row notifications take one position; notifyRowsInserted and notifyRowsChanged
     * take a start position and a count for a run of consecutive rows.
     */
    void notifyRowChanged(int position);

    void requestCameraPermission(Runnable runnable);

    void refreshVoiceMessages(long id);

    int getTopRow();

    long getChatId();

    void openFavorites(long chatId);

    void addMessage(MessageItem message);

    void setMentionBadgeText(String text);

    void setSecureWindow(boolean secure);

    void openFile(MessageItem message, File file);

    void showChatDialog(long id, String text);

    void shareFile(File file, String text, String mimeType, ArrayList<Variant> entities);

    void clearActivatedViews();

    void setReplyMessage(MessageItem message, User user);

    void openMediaEditor(ArrayList<MediaItem> entries, String title, CharSequence caption, ListCallback callback);

    boolean isLightTheme();

    int getListChildCount();

    void scrollListTo(int position);

    void setWebPage(boolean visible, WebPage preview);

    int getMessageAreaHeight();

    void notifyRowInserted(int position);

    void closeInputPanels();

    void notifyRowsInserted(int start, int count);

    void setMentionBadgeVisible(boolean visible);

    void showMessagePopup(MessageView view, String first, String second);

    void setSearchDateRange(long from, long to);

    void setDrawerCaption(String caption);

    void cancelEdit();

    void setSubtitle(String subtitle, int color);

    void updateMessage(MessageItem message);

    void openChatFiles(long chatId);

    void openCamera();

    void showProgressBanner(boolean show, int color, int progress);

    void resetInput();

    void openAttachmentMenu(long chatId);

    void openExtras();

    void scrollToPosition(int position, int offset);

    void openLocation(MessageItem message);

    void openChatSettings(long peerId);

    void updateAudioBanner();

    void showStickerSet(String name, long id);

    void setStatus(CharSequence status, int color);

    void onInputFocused();

    void showChatOptions(long chatId);

    void scrollToBottom(boolean smooth);

    void openCameraWithMedia(List paths, String caption, List entities);

    void notifyMessagesChanged(boolean immediate);

    void openMessageInfo(MessageItem message);

    int getLastVisiblePosition();

    void onEmojiButtonClicked();

    int getRowCount();

    void openForwardPicker(boolean needStoryRow);

    void onKeyboardButtonClicked(int button);

    int getTypingRow();

    void openMessageInChat(long messageId, long peerId);

    boolean isBlocked();

    void openProfile(long peerId, boolean fromChat, CallSnapshot info);

    void onMessageLongClick(View view, boolean showPopup);

    void openSingleMediaEditor(String path, boolean isVideo, String title, int orientation, CharSequence caption, ListCallback callback);

    void stopScrolling();

    void showMentionSuggestions(String query, List<Integer> userIds);

    void openMessageText(String subject, String title, MessageItem message);

    void refreshVisibleMessages();

    void setScrollDownBadgeVisible(boolean visible);

    void invalidateList();

    void setGroupCall(Chat.GroupCall call);

    /**
     * chooseCallType and chooseTranslationLanguage deliver the pick, a Boolean or a language
     * String, through the consumer and not as a return value.
     */
    void chooseCallType(Consumer<Boolean> consumer);

    /**
     * One entry point for results: the request code tells the kinds of request apart, and the
     * Bundle carries any returned data next to the success flag.
     */
    void onDataReceived(int requestCode, boolean success, Bundle data);

    void chooseTranslationLanguage(Consumer<String> consumer);

    void enableScaleGesture();

    void insertText(String text, int position);

    void openGroup(long id);

    void openContact(MessageItem message);

    void openUrl(String url);

    int getRowBottom(int position);

    void showMagicMention(List<String> names);

    void openGroupLink(String link);

    int getLoadMoreRow();

    boolean isReadOnly();

    void onMessageClicked(MessageItem message);

    void requestMediaPermission(Runnable runnable);

    void notifyRowsChanged(int start, int count);

    int getChildBottom(int index);

    int getBottomRow();

    void showMentionButton(boolean show, boolean animated);

    boolean isMessageVisible(MessageItem target);

    int getFirstCompletelyVisiblePosition();

    void setChatTitle(String title, boolean verified);

    void showWidgetPicker();

    void setSearchLoading(boolean loading);

    int getListPaddingBottom();

    void showProgressOverlay();

    void replaceInput(CharSequence text);

    void openStory(MessageItem message);

    long getDialogId();

    void onComposerReset();

    void requestFilesPermission(Runnable runnable);

    void applyChatRights(Chat chat);

    void notifyRowRemoved(int position);

    void refreshMessage(long id);

    int getFirstVisiblePosition();

    void showScrollDownButton(boolean show, boolean animated);

    String getChatTitle();

    MessageItem getReplyMessage();

    /**
     * Receives the current selection as a LongSparseArray of messages keyed by long ids;
     * finishActionMode is the separate call that ends the mode.
     */
    void updateActionMode(LongSparseArray<MessageItem> selected);

    void reloadMessages();

    void onInputTextChanged(CharSequence text);

    void setHeaderEnabled(boolean enabled);

    void requestContactsPermission(Consumer<Boolean> consumer);

    void finishActionMode();

    void sendInvites(List<String> phoneNumbers);

    /**
     * Everything the dialog shows comes in as arguments, and the user's choices return as a
     * SparseBooleanArray handed to the consumer.
     */
    void showDeleteDialog(String userName, int count, boolean revokeChecked, boolean hasFile, boolean canRevoke, ArrayList<Integer> userIds, boolean isChannel, Consumer<SparseBooleanArray> consumer);

    void expandCaptions();

    void markVisibleRead(boolean post);

    void updateSearchNav(int index, int count, int total);

    /**
     * sendMessage carries the composer text with silent and scheduled flags, while sendCommand
     * passes only the text.
     */
    void sendMessage(CharSequence text, boolean silent, boolean scheduled);

    void sendCommand(CharSequence text);
}
