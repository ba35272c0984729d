/*
 * Detects the soft keyboard by comparing the root view's height with the window's visible frame on
 * every measure pass, and tells registered listeners when it opens or closes. onMeasure first
 * checks display rotation, which forces a close event whenever it changes, and then recomputes the
 * keyboard height. Heights above a minimum count as open and are saved in shared preferences,
 * separately for portrait and landscape. getKeyboardHeight reads those saved values back, clamped
 * to configured bounds. The keyboardOpen flag changes only through onKeyboardOpen2 and
 * onKeyboardClose2; updateKeyboardHeight fires open or close only when that flag changes, while a
 * rotation change fires close unconditionally.
 */
package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.emoji.EmojiFormatter;

import app.util.AppLog;
import app.util.KeyboardUtils;
import app.util.SystemServices;
import app.util.Utils;

import java.util.HashSet;
import java.util.Set;

public class KeyboardHeightLayout extends LinearLayout {

    private static final String TAG = KeyboardHeightLayout.class.getSimpleName();
    private final Rect                          visibleFrame        = new Rect();
    /**
     * HashSet ignores a listener added twice and gives no fixed notification order.
     */
    private final Set<KeyboardCloseListener> closeListeners = new HashSet<>();
    private final Set<KeyboardOpenListener> openListeners = new HashSet<>();
    private final int                           minKeyboardHeight;
    private final int                           minCustomKeyboardHeight;
    private final int                           portraitTopMargin;
    private final int                           landscapeTopMargin;
    private final int                           statusBarHeight;
    /**
     * Last measured height in pixels: the available height minus the height of the visible frame.
     */
    protected     int                           keyboardHeight;
    private boolean keyboardOpen        = false;
    /**
     * Starts at -1, which matches no display rotation, so the first measure pass always counts as
     * a rotation change and sends a close event.
     */
    private int     rotation            = -1;
    private boolean fullscreen          = false;
    private int insetTop;

    public KeyboardHeightLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Looks up the platform's status bar height dimension by name; a result of 0 means it was
        // not found, and statusBarHeight then stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        this.minKeyboardHeight       = getResources().getDimensionPixelSize(R.dimen.min_keyboard_size);
        this.minCustomKeyboardHeight = getResources().getDimensionPixelSize(R.dimen.min_custom_keyboard_size);
        this.portraitTopMargin       = getResources().getDimensionPixelSize(R.dimen.min_custom_keyboard_top_margin_portrait);
        this.landscapeTopMargin      = getResources().getDimensionPixelSize(R.dimen.min_custom_keyboard_top_margin_portrait);
        this.statusBarHeight         = resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
        this.insetTop = KeyboardUtils.getInsetTop(this);
    }

    private void notifyClose() {
        // Iterates over a copy so a listener can remove itself during onClose, as the one-shot
        // listener in runWhenKeyboardClosed does, without disturbing the loop.
        for (KeyboardCloseListener keyboardCloseListener : new HashSet<>(closeListeners)) {
            keyboardCloseListener.onClose();
        }
    }

    private void notifyOpen() {
        // Copied for the same reason as in notifyClose; the listener from runWhenKeyboardOpen
        // removes itself here.
        for (KeyboardOpenListener keyboardOpenListener : new HashSet<>(openListeners)) {
            keyboardOpenListener.onOpen();
        }
    }

    private int getAvailableHeight() {
        // Example: a root 2000 px tall, insetTop 0, a 60 px status bar and not fullscreen give
        // 1940 px.
        int availableHeight = this.getRootView().getHeight() - this.insetTop - (this.fullscreen ? 0 : this.statusBarHeight);
        int availableWidth = this.getRootView().getWidth() - (this.fullscreen ? 0 : this.statusBarHeight);
        // In landscape the height is capped at the root width minus the status bar height.
        if (this.isLandscape() && availableHeight > availableWidth) {
            availableHeight = availableWidth;
        }

        return availableHeight;
    }

    private int getDeviceRotation() {
        return SystemServices.getWindowManager().getDefaultDisplay().getRotation();
    }

    private int getKeyboardLandscapeHeight() {
        // Saved landscape height, 200dp if none was saved, clamped between the custom-keyboard
        // minimum and the root height minus the landscape top margin.
        return Utils.clampInt(EmojiFormatter.getPreferences().getInt("keyboard_height_landscape", Utils.dpToPxRounded(200)), this.minCustomKeyboardHeight, this.getRootView().getHeight() - this.landscapeTopMargin);
    }

    private int getKeyboardPortraitHeight() {
        // Same clamp as the landscape getter, using the portrait key and top margin.
        return Utils.clampInt(EmojiFormatter.getPreferences().getInt("keyboard_height_portrait", Utils.dpToPxRounded(200)), this.minCustomKeyboardHeight, this.getRootView().getHeight() - this.portraitTopMargin);
    }

    private void updateKeyboardHeight() {
        // The top inset is retried on every pass while it is still 0 on API 21 and later.
        if (this.insetTop == 0 && Build.VERSION.SDK_INT >= 21) {
            this.insetTop = KeyboardUtils.getInsetTop(this);
        }

        this.getWindowVisibleDisplayFrame(this.visibleFrame);
        // Example: an available height of 1940 px and a visible frame 1000 px tall give a keyboard
        // height of 940 px.
        this.keyboardHeight = this.getAvailableHeight() - (this.visibleFrame.bottom - this.visibleFrame.top);
        AppLog.logMessage("KBH " + this.keyboardHeight);
        // Heights at or below minKeyboardHeight count as no keyboard.
        if (this.keyboardHeight > this.minKeyboardHeight) {
            // Compares against the clamped saved value for the current orientation and writes the
            // new height under that orientation's key only when they differ.
            if (this.getKeyboardHeight() != this.keyboardHeight) {
                if (this.isLandscape()) {
                    this.setKeyboardLandscapeHeight(this.keyboardHeight);
                } else {
                    this.setKeyboardPortraitHeight(this.keyboardHeight);
                }
            }

            // Open listeners fire only on the change from closed to open; a resize while the
            // keyboard is already open only updates the stored height.
            if (!this.keyboardOpen) {
                this.onKeyboardOpen2(this.keyboardHeight);
            }
        } else if (this.keyboardOpen) {
            this.onKeyboardClose2();
        }

    }

    private void checkRotation() {
        int newRotation = this.getDeviceRotation();
        // A rotation change resets the open state and notifies close listeners even if the
        // keyboard was not open; the same measure pass then detects an open keyboard again in
        // updateKeyboardHeight.
        if (this.rotation != newRotation) {
            this.rotation = newRotation;
            Log.i(TAG, "rotation changed");
            this.onKeyboardClose2();
        }

    }

    private void setKeyboardLandscapeHeight(int keyboardHeight) {
        // apply() writes asynchronously, so calling it from the measure pass does not block.
        EmojiFormatter.getPreferences().edit().putInt("keyboard_height_landscape", keyboardHeight).apply();
    }

    private void setKeyboardPortraitHeight(int keyboardHeight) {
        EmojiFormatter.getPreferences().edit().putInt("keyboard_height_portrait", keyboardHeight).apply();
    }

    public void addCloseListener(KeyboardCloseListener listener) {this.closeListeners.add(listener);}

    public void addOpenListener(KeyboardOpenListener listener) {this.openListeners.add(listener); }


    public boolean isOpen() {
        return this.keyboardOpen;
    }

    public boolean isLandscape() {
        int rotation = this.getDeviceRotation();
        // 1 and 3 are the Surface rotation constants for 90 and 270 degrees.
        return rotation == 1 || rotation == 3;
    }

    public int getKeyboardHeight() {
        // Returns the saved, clamped height for the current orientation, not the last measured
        // keyboardHeight.
        return this.isLandscape() ? this.getKeyboardLandscapeHeight() : this.getKeyboardPortraitHeight();
    }

    protected void onKeyboardClose2() {
        this.keyboardOpen = false;
        Log.i(TAG, "onKeyboardClose()");
        this.notifyClose();
    }

    protected void onKeyboardOpen2(int keyboardHeight) {
        this.keyboardOpen = true;
        Log.i(TAG, "onKeyboardOpen(" + keyboardHeight + ")");
        this.notifyOpen();
    }

    /**
     * Runs the task at once if the keyboard is closed; otherwise it registers a listener that
     * unregisters itself and runs the task on the next close, including a close caused by
     * rotation.
     */
    public void runWhenKeyboardClosed(final Runnable runnable) {
        if (this.keyboardOpen) {
            this.addCloseListener(new KeyboardCloseListener() {
                @Override
                public void onClose() {
                    KeyboardHeightLayout.this.removeCloseListener(this);
                    runnable.run();
                }
            });
        } else {
            runnable.run();
        }

    }

    /**
     * Mirror of runWhenKeyboardClosed: runs at once if the keyboard is open, otherwise once on the
     * next open.
     */
    public void runWhenKeyboardOpen(final Runnable runnable) {
        if (!this.keyboardOpen) {
            this.addOpenListener(new KeyboardOpenListener() {
                @Override
                public void onOpen() {
                    KeyboardHeightLayout.this.removeOpenListener(this);
                    runnable.run();
                }
            });
        } else {
            runnable.run();
        }

    }

    public void removeCloseListener(KeyboardCloseListener listener) {
        this.closeListeners.remove(listener);
    }

    public void removeOpenListener(KeyboardOpenListener listener) {
        this.openListeners.remove(listener);
    }


    /**
     * Listeners are notified synchronously here, before the children are measured; the whole check
     * is skipped in edit mode, which layout previews use.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!this.isInEditMode()) {
            this.checkRotation();
            this.updateKeyboardHeight();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * When true, the status bar height is not subtracted from the available height or width.
     */
    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public interface KeyboardCloseListener {
        void onClose();
    }

    public interface KeyboardOpenListener {
        void onOpen();
    }
}
