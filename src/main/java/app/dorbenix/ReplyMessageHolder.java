/*
 * Holds at most one reply message, handed to MediaSharePresenter; takePending returns it and
 * clears it, so each message is consumed once.
 */
package app.dorbenix;

import app.chat.message.MessageItem;

public enum ReplyMessageHolder {
    INSTANCE;

    private MessageItem pendingMessage;

    public static void setPending(MessageItem message) {
        INSTANCE.pendingMessage = message;
    }

    static MessageItem takePending() {
        var result = INSTANCE.pendingMessage;
        INSTANCE.pendingMessage = null;
        return result;
    }

    static boolean hasPending() {
        return INSTANCE.pendingMessage != null;
    }
}
