package com.cyvevo.ondjoss.components.emoji;

import android.widget.PopupWindow;

/**
 * The full-screen sticker preview shown over the panel while a sticker is held; the panel closes
 * it whenever its grids are reset.
 */
public final class ScreenMetrics {

    private static final ScreenMetrics instance = new ScreenMetrics();

    private PopupWindow window;

    public static ScreenMetrics getInstance() {
        return instance;
    }

    public boolean isOpen() {
        return window != null && window.isShowing();
    }

    public void close() {
        if (window != null) {
            window.dismiss();
            window = null;
        }
    }
}
