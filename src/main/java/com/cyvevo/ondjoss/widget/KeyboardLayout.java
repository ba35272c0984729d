package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.widget.EditText;

/**
 * Chat screen root that shows a drawer (such as the quick camera) in place of the soft keyboard,
 * through the panel handling of KeyboardInputView.
 */
public class KeyboardLayout extends KeyboardInputView {

    public KeyboardLayout(Context context) {
        super(context);
    }

    /** Shows the drawer at the keyboard height, closing the keyboard first when it is open. */
    public void openDrawer(EditText editText, InputListener drawer) {
        showInput(editText, drawer);
    }

    /** Dismisses the current drawer; byBackButton tells the drawer why. */
    public void hideDrawer(boolean byBackButton) {
        dismissInput(byBackButton);
    }

    /** True while the keyboard or a drawer that has content is open. */
    public boolean isPanelOpen() {
        return isInputShown();
    }

    /** Hides the keyboard when it is open, otherwise dismisses the drawer. */
    public void closePanel(EditText editText) {
        hideKeyboardOrDismiss(editText);
    }
}
