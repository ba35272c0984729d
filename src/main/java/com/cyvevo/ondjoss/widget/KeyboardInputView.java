/*
 * Container that switches the bottom input area between the soft keyboard and at most one custom
 * panel, the InputListener held in currentInput. Showing a panel while the keyboard is up first
 * hides the keyboard and attaches the panel once it has closed. When the keyboard opens, onOpen
 * dismisses any attached panel. Keyboard state and height come from the KeyboardHeightLayout
 * superclass, and the view can paint a custom background stretched past the system insets.
 */
package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.util.KeyboardUtils;

public class KeyboardInputView extends KeyboardHeightLayout implements KeyboardHeightLayout.KeyboardOpenListener {
    /**
     * Panel that stands in for the keyboard. showAtHeight receives the superclass's keyboard
     * height and a flag that is false only when nothing was shown before.
     */
    public interface InputListener {
        void dismiss(boolean byBackButton);

        boolean isRecentsAvailable();

        void showAtHeight(int keyboardHeight, boolean emoji);
    }

    private Drawable customBackground;
    private InputListener currentInput;

    public KeyboardInputView(Context context) {
        this(context, null);
    }

    public KeyboardInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyboardInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // ViewGroups skip onDraw by default; this lets the custom background be painted.
        setWillNotDraw(false);
        // Registers itself so that onOpen runs when the keyboard opens.
        addOpenListener(this);
    }

    private void attachInput(InputListener view) {
        dismissInput(true);
        view.showAtHeight(getKeyboardHeight(), true);
        currentInput = view;
    }

    private void dismissInputOnly() {
        dismissInput(true);
    }

    private static void showKeyboard(EditText editText) {
        editText.requestFocus();
        InputMethodManager manager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(editText, 0);
    }

    public void focusAndShowKeyboard(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        // dismissInputOnly is queued through runWhenKeyboardOpen so an attached panel goes away
        // once the keyboard is up. The show request is posted so it runs after the current
        // message.
        runWhenKeyboardOpen(this::dismissInputOnly);
        editText.post(() -> showKeyboard(editText));
    }

    @Override
    public void onOpen() {
        dismissInput(true);
    }

    public InputListener getCurrentInput() {
        return currentInput;
    }

    public Drawable getCustomBackground() {
        return customBackground;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (customBackground == null) {
            super.onDraw(canvas);
            return;
        }

        // When the keyboard is open the background also covers its height. For example, top inset
        // 24, height 800, bottom inset 48 and keyboard 300 give bounds from -24 to 1148.
        int navHeight = isOpen() ? keyboardHeight : 0;
        customBackground.setBounds(0, -KeyboardUtils.getTopInset(getContext()), getMeasuredWidth(), getMeasuredHeight() + KeyboardUtils.getBottomInset(getContext()) + navHeight);
        customBackground.draw(canvas);
    }

    public void dismissInput(boolean byBackButton) {
        if (currentInput != null) {
            currentInput.dismiss(byBackButton);
        }
        // Cleared even when nothing was attached, so the view is left with no panel either way.
        currentInput = null;
    }

    public void setCustomBackground(Drawable drawable) {
        customBackground = drawable;
        invalidate();
    }

    public void hideKeyboardOrDismiss(EditText targetEditText) {
        // With the keyboard up, only the keyboard is hidden; otherwise the attached panel, if any,
        // is dismissed with false.
        if (isOpen()) {
            hideKeyboard(targetEditText, null);
        } else {
            dismissInput(false);
        }
    }

    public void hideKeyboard(EditText targetEditText, Runnable runnable) {
        // The callback is registered before the hide request so it is already in place when the
        // close is reported.
        if (runnable != null) {
            runWhenKeyboardClosed(runnable);
        }
        InputMethodManager manager = (InputMethodManager) targetEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(targetEditText.getWindowToken(), 0);
    }

    public boolean isInputShown() {
        // An attached panel counts as shown only if it reports isRecentsAvailable.
        return isOpen() || (currentInput != null && currentInput.isRecentsAvailable());
    }

    public void showInput(EditText targetEditText, InputListener newInput) {
        if (isOpen()) {
            // attachInput, which dismisses the old panel and shows the new one, runs only after
            // the keyboard has been hidden.
            hideKeyboard(targetEditText, () -> attachInput(newInput));
        } else {
            if (currentInput != null) {
                currentInput.dismiss(true);
            }

            // The flag is true when one panel replaces another and false when nothing was
            // attached.
            newInput.showAtHeight(getKeyboardHeight(), currentInput != null);

            currentInput = newInput;
        }
    }

    /**
     * True when only the soft keyboard is up and no panel is attached: back then has nothing of
     * this view's to close and goes on to the screen.
     */
    public boolean shouldPassBackPress() {
        return isOpen() && currentInput == null;
    }
}
