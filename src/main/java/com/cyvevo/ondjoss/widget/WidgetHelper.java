package com.cyvevo.ondjoss.widget;

import app.chat.message.MessageItem;

/**
 * All four static methods have empty bodies, so calling any of them changes nothing.
 */
public final class WidgetHelper {
    public static void reset(InputPanel.ChatPresenter presenter) {
    }

    public static void bindMessage(InputPanel.ChatPresenter presenter, MessageItem item) {
    }

    public static void setText(InputPanel.ChatPresenter presenter, CharSequence text, boolean animated, boolean highlight) {
    }

    public static void setLabel(InputPanel.ChatPresenter presenter, String label) {
    }
}
