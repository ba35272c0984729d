package chat;

import android.app.Activity;
import android.util.SparseBooleanArray;
import android.view.View;

import androidx.collection.d_2;

import net.tl.WebPage;

import app.chat.message.Chat;
import app.chat.message.MessageItem;
import app.chat.message.User;

import app.base.BaseView;

import ui.MessageView;

import app.wire.core.Variant;

import media.MediaItem;

import call.CallSnapshot;

import payment.PaymentRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Operations the chat screen exposes. Methods taking a Consumer, BiConsumer or Runnable hand their
 * result or continuation back through that argument instead of a return value.
 */
interface ChatView extends BaseView {
    void applyFilter(Chat chat);

    void attachFrame();

    void dismissDialog4();

    void editMessage(String text, String caption, MessageItem message);

    void fetchAndShowAttachment(String label, boolean isVisible);

    void finishSelection();

    Activity getActivity();

    int getBottomInset();

    int getCheckedCount();

    int getColumnCount();

    MessageItem getCurrentMessage();

    int getFirstVisible();

    int getItemHeight();

    int getLayoutMode();

    int getListHeight();

    MessageItem getMessageAt(int i);

    int getMessageType(int i);

    int getPendingCount();

    int getRowOffset(int i);

    int getScrollOffset();

    int getScrollState();

    int getSelectedCount();

    int getUnreadCount();

    int getVisibleCount();

    void hideAttachments();

    void hideLoading5();

    void highlightSpans(String text, List<Integer> list);

    boolean isEditable(MessageItem message);

    /**
     * The selection result arrives through the consumer as a SparseBooleanArray.
     */
    void loadSelection(String str, int i, boolean z, boolean z2, boolean z3, ArrayList<Integer> arrayList, boolean z4, Consumer<SparseBooleanArray> consumer);

    /**
     * Reports through the BiConsumer, which receives a Long and an Integer.
     */
    void markMessagesRead(List<MessageItem> list, BiConsumer<Long, Integer> biConsumer);

    void moveItem(int i, int i2);

    void notifyMessageChanged(MessageItem message, int i);

    void onBackPressed7();

    void onMessageRemoved(MessageItem message);

    void openLink(String str);

    void openMessage(MessageItem message);

    void pickFile(Consumer<String> consumer);

    /**
     * Both postOnUi and runOnUi take work to run on the screen's UI side.
     */
    void postOnUi(Runnable runnable);

    void refresh2();

    void removeAfter(long j);

    void requestPermission(Consumer<Boolean> consumer);

    void restartLoader();

    void restoreState();

    void runOnUi(Runnable runnable);

    void saveToFile(MessageItem message, File file);

    void scrollTo(int i, int i2);

    void scrollToMessage(MessageItem message);

    /**
     * Sends the text together with the silent flag, the reply text, a coupon id, an account number
     * and an optional payment request.
     */
    void sendMessage(String messageText, boolean silent, String replyText, int couponId, CharSequence accountNumber, PaymentRequest paymentRequest);

    void setAutoScroll(boolean z);

    void setBadge(String count, int type);

    void setBlocked(boolean z, boolean z2);

    void setColumnWidth(int i);

    void setConversationId(long j);

    void setDraftTime(long j);

    void setEditable(boolean z);

    void setEnabledFlags(boolean z, boolean z2);

    void setExpanded(boolean z);

    void setFocusable2(boolean z);

    void setHint(CharSequence text, int length);

    void setItemHighlight(int position, int color, boolean flag);

    void setLabelColor(String label, int color);

    void setLastSeen(long time);

    void setMenuMode(int mode);

    /**
     * The list type is passed through unchanged from the caller.
     */
    void setMessageList(d_2<MessageItem> messageList);

    void setMuted(boolean muted);

    void setPadding2(int pad, int pad2, int pad3);

    void setPinned(boolean z, WebPage aLinkPreview);

    void setProgressVisible(boolean visible);

    void setRange(long minValue, long maxValue);

    void setReadUpTo(long time);

    void setRecipients(List<String> recipients);

    void setRefreshing(boolean z);

    void setSelectionMode(boolean enabled, int type, int maxDuration);

    void setSendEnabled(boolean enabled);

    void setStartTime(long startTime);

    void setSubtitle3(String subtitle);

    void setTags(List<String> tags);

    void setTimestamp(long timestamp);

    void setTitleText(CharSequence title);

    void setTopInset(int inset);

    void setTypingIndicator(int length);

    void setUnreadMark(long messageId);

    void setVisibleHeader(boolean visible);

    void shareFiles(File file, String subject, String mimeType, ArrayList<Variant> arrayList);

    void showAttachment(String path, String name, boolean isViewOnce);

    void showBubble(MessageView anchorView, String title, String text);

    void showDeleteDialog(MessageItem messageItem);

    void showDetails(MessageItem messageItem);

    void showEmptyState();

    void showError3(String message);

    /**
     * Mirrors sendMessage's account and payment arguments, but for forwarding a list of MediaItem.
     */
    void showForward(ArrayList<MediaItem> media, String title, CharSequence accountName, PaymentRequest paymentRequest);

    void showKeyboard();

    void showLoading();

    void showMenu(Chat.CallStateListener callStateListener);

    void showMessageOptions(MessageItem message, View v);

    void showPreview(long j, boolean z, CallSnapshot aCallSnapshot);

    void showRetry(MessageItem message);

    void showStatus(String message, int type, int count);

    void showTimeRange(long startTime, long endTime);

    void showTitle(String title);

    void swapItems(int index, int firstIndex);

    void updateLabel(long j, String str);

    void animateView(View v, boolean z);

    /**
     * Adds messages along with the MessageView they relate to and a target index.
     */
    void addMessagesWithView(List<MessageItem> messages, int count, MessageView view, int index);

    void applyStatus(MessageItem item, User user);

    void clearInput();

    void clearSelection();

    void confirmAction(String title, Runnable runnable);

    void insertDivider(String title, long time);

    void setLoading(boolean loading, Runnable onLoaded);

    void copyText(String text);

    void updateView();
}
