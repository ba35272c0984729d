package chat;

import app.chat.message.MessageItem;

/**
 * Single-slot in-memory holder for a {@link MessageItem} handed from one
 * screen to another. {@link #takeMessage} clears the slot after reading it.
 */
public enum PendingMessage {
    INSTANCE;

    private MessageItem message;

    /**
     * Overwrites any message not yet taken.
     */
    public static void setMessage(MessageItem message) {
        INSTANCE.message = message;
    }

    /** Returns the pending {@link MessageItem} and clears the slot, or null if none was set. */
    static MessageItem takeMessage() {
        MessageItem msg = INSTANCE.message;
        INSTANCE.message = null;
        return msg;
    }

    /**
     * Unlike takeMessage, leaves the slot unchanged.
     */
    static boolean hasMessage() {
        return INSTANCE.message != null;
    }
}
