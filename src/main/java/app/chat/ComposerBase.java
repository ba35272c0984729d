package app.chat;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Frame that tracks how much of it the soft keyboard covers, measured from the window's visible
 * area on every layout.
 */
public class ComposerBase extends FrameLayout {
    private final Rect visibleRect = new Rect();
    private int keyboardHeight;

    public ComposerBase(Context context) {
        super(context);
    }

    /**
     * Height last measured by measureKeyboardHeight.
     */
    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    /**
     * The part of the root view below the visible window frame, less the bottom system inset
     * (navigation bar), is taken as keyboard.
     */
    protected int measureKeyboardHeight() {
        View rootView = getRootView();
        getWindowVisibleDisplayFrame(visibleRect);
        int usable = rootView.getHeight() - visibleRect.bottom;
        int navigation = 0;
        if (rootView.getRootWindowInsets() != null) {
            navigation = rootView.getRootWindowInsets().getStableInsetBottom();
        }
        keyboardHeight = Math.max(0, usable - navigation);
        return keyboardHeight;
    }

    /**
     * Re-reads the keyboard height after a layout pass and redraws when it changed, since the
     * bottom controls are drawn or hidden by it.
     */
    protected void updateAnchors() {
        int old = keyboardHeight;
        if (measureKeyboardHeight() != old) {
            invalidate();
        }
    }
}
