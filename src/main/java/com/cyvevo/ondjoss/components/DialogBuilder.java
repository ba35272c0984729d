package com.cyvevo.ondjoss.components;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.Button;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

/**
 * Alert dialog builder whose setters keep the builder's own type, so a destructive button can
 * follow them in a chain.
 */
public class DialogBuilder extends AlertDialog.Builder {

    private static final int DESTRUCTIVE_COLOR = Color.rgb(0xD3, 0x2F, 0x2F);

    private boolean destructive;

    public DialogBuilder(Context context) {
        super(context);
    }

    public static DialogBuilder create(Context context) {
        return new DialogBuilder(context);
    }

    @Override
    public DialogBuilder setTitle(@StringRes int titleId) {
        super.setTitle(titleId);
        return this;
    }

    @Override
    public DialogBuilder setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public DialogBuilder setMessage(@StringRes int messageId) {
        super.setMessage(messageId);
        return this;
    }

    @Override
    public DialogBuilder setMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    @Override
    public DialogBuilder setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        return this;
    }

    /**
     * A positive button drawn in the warning colour, for actions that remove or end something.
     */
    public DialogBuilder setDestructiveButton(@StringRes int textId, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(textId, listener);
        destructive = true;
        return this;
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        if (destructive) {
            dialog.setOnShowListener(d -> {
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setTextColor(DESTRUCTIVE_COLOR);
                }
            });
        }
        return dialog;
    }
}
