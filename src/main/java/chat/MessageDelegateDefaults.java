/*
 * Supplies fallback behaviour for a message list delegate as static methods, each taking the
 * delegate as its first argument and never reading it. Every boolean query returns false, the two
 * object queries return null, and every void callback does nothing. Callers therefore get fixed
 * answers no matter which delegate or arguments they pass, and they must handle null from the text
 * and pending-message getters.
 */
package chat;

import android.view.View;

import com.cyvevo.ondjoss.widget.ThumbnailTextHelper;

import app.chat.message.MessageItem;

import java.util.ArrayList;

import app.ui.MessageView;

public final class MessageDelegateDefaults {
    /**
     * Returns false for every id, including zero and negative ids.
     */
    public static boolean isMessageLoaded(MessageListAdapter.MessageListDelegate messageListDelegate, long messageId) {
        return false;
    }

    /**
     * The runnable is neither run nor queued, so any work a caller passes here never happens.
     */
    public static void postToUi(MessageListAdapter.MessageListDelegate messageListDelegate, Runnable runnable) {
    }

    public static void onSearchText(MessageListAdapter.MessageListDelegate messageListDelegate, String text) {
    }

    /**
     * Like the other void callbacks here, it ignores every argument, so null message items, views
     * or texts pass through without error.
     */
    public static void onMessageClickView(MessageListAdapter.MessageListDelegate messageListDelegate, MessageItem messageItem, View view) {
    }

    public static void onMessageDismiss(MessageListAdapter.MessageListDelegate messageListDelegate, MessageItem messageItem) {
    }

    public static void onMessageAttached(MessageListAdapter.MessageListDelegate messageListDelegate, MessageView messageView, int position) {
    }

    public static void onListUpdated(MessageListAdapter.MessageListDelegate messageListDelegate) {
    }

    public static void onSwipeOffset(MessageListAdapter.MessageListDelegate messageListDelegate, float offset, MessageItem messageItem) {
    }

    public static void onMessageLongPress(MessageListAdapter.MessageListDelegate messageListDelegate, MessageItem messageItem) {
    }

    public static void onMessageRebind(MessageListAdapter.MessageListDelegate messageListDelegate, MessageView messageView, MessageItem messageItem) {
    }

    public static void onMessageRemoved(MessageListAdapter.MessageListDelegate messageListDelegate, MessageItem messageItem) {
    }

    public static void onMessageEditText(MessageListAdapter.MessageListDelegate messageListDelegate, String text, MessageItem messageItem, boolean longPress) {
    }

    public static void onTextChange(MessageListAdapter.MessageListDelegate messageListDelegate, String text) {
    }

    /**
     * None of the three flags or the anchor view changes anything, since the body is empty.
     */
    public static void onMessageMenu(MessageListAdapter.MessageListDelegate messageListDelegate, MessageItem messageItem, boolean firstInGroup, View anchor, boolean edited) {
    }

    public static void onMessageSelect(MessageListAdapter.MessageListDelegate messageListDelegate, MessageItem messageItem, MessageView messageView, boolean animated) {
    }

    public static void onReactionPick(MessageListAdapter.MessageListDelegate messageListDelegate, MessageItem messageItem, ThumbnailTextHelper.PreviewItem previewItem) {
    }

    public static void onMessageSwipe(MessageListAdapter.MessageListDelegate messageListDelegate, MessageItem messageItem) {
    }

    /**
     * Returns null rather than an empty string, so callers must null-check before using the text.
     */
    public static String getSearchText(MessageListAdapter.MessageListDelegate messageListDelegate) {
        return null;
    }

    /**
     * This and the other state queries below always report false, whatever the delegate is.
     */
    public static boolean isEditing(MessageListAdapter.MessageListDelegate messageListDelegate) {
        return false;
    }

    public static boolean isRecording(MessageListAdapter.MessageListDelegate messageListDelegate) {
        return false;
    }

    public static boolean isScrolling(MessageListAdapter.MessageListDelegate messageListDelegate) {
        return false;
    }

    public static boolean isSearchActive(MessageListAdapter.MessageListDelegate messageListDelegate) {
        return false;
    }

    /**
     * Returns false for every message id, so nothing is ever reported as read through this
     * default.
     */
    public static boolean isMessageRead(MessageListAdapter.MessageListDelegate messageListDelegate, long messageId) {
        return false;
    }

    public static void onMessageTap(MessageListAdapter.MessageListDelegate messageListDelegate, MessageItem messageItem) {
    }

    /**
     * Returns null rather than an empty list, so iterating the result without a null check would
     * throw.
     */
    public static ArrayList getPendingMessages(MessageListAdapter.MessageListDelegate messageListDelegate) {
        return null;
    }

    /**
     * No message is ever reported as pinned, so the unpin callback below has nothing to act on.
     */
    public static boolean isMessagePinned(MessageListAdapter.MessageListDelegate messageListDelegate, MessageItem messageItem) {
        return false;
    }

    public static void onMessageUnpin(MessageListAdapter.MessageListDelegate messageListDelegate, MessageItem messageItem) {
    }
}
