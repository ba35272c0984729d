/*
 * Holds one MessageItem for handoff; takeStory returns it and clears the slot, so each stored
 * story is taken only once.
 */
package com.cyvevo.ondjoss.ui.main.stories.show;

import app.chat.message.MessageItem;

public enum PendingStory { INSTANCE;
    private MessageItem story;
    static MessageItem takeStory() {
        MessageItem story = INSTANCE.story;
        INSTANCE.story = null;
        return story;
    }

    static boolean hasStory() {
        return INSTANCE.story != null;
    }

    public static void setStory(MessageItem story) {
        INSTANCE.story = story;
    }
}
