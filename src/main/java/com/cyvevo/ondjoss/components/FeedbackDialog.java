/*
 * Shows an AlertDialog whose content is a custom vertical layout: a colored title bar with an icon
 * above its text, a centered message, and a centered confirm button. The constructor creates the
 * three views in that order and starts in the confirmed look. setFeedbackState later swaps the
 * title color and thumb icon between pending and confirmed. The setTitle overrides and setMessage
 * write into these custom views. The button gets no click handler here, so callers attach one
 * through getConfirmButton.
 */
package com.cyvevo.ondjoss.components;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.cyvevo.ondjoss.R;

import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ColorUtils;
import app.util.Utils;

public class FeedbackDialog extends AlertDialog {

    Button
            confirmButton;
    /**
     * 16 dp in pixels, used for every view's padding, the icon gap and the button's layout
     * parameters.
     */
    private final int
            padding = Utils.dpToPxRounded(16f);
    private TextView
            messageView,
            titleView;

    public FeedbackDialog(Context context, boolean isCancelable) {
        super(context);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(Color.WHITE);

        // The title view must exist before setFeedbackState writes to it. State 1 gives the
        // confirmed color and thumb-up icon.
        this.setupTitleView(context);
        this.setFeedbackState(1);
        linearLayout.addView(titleView, LayoutParamsFactory.createLinearParamsFull(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0, 0, 0, 0));

        this.setupMessageView(context);
        linearLayout.addView(messageView, LayoutParamsFactory.createLinearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        this.setupButton(context);
        linearLayout.addView(confirmButton, LayoutParamsFactory.createLinearParamsFull(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER, padding, padding, padding, padding));

        this.setView(linearLayout);
        // Controls whether the back key can dismiss the dialog.
        this.setCancelable(isCancelable);
    }

    private void setupMessageView(Context context) {
        messageView = new TextView(context);
        messageView.setTypeface(Fonts.getRegular());
        messageView.setTextColor(Color.parseColor("#616161"));
        messageView.setPadding(padding, padding, padding, padding);
        messageView.setGravity(Gravity.CENTER);
    }

    private void setupButton(Context context) {
        confirmButton = new Button(context);
        ViewCompat.setBackground(confirmButton, KeyboardUtils.createButtonBackground(context));
        confirmButton.setTextColor(ColorUtils.getResolvedColor(R.color.confirmed_color));
        confirmButton.setTypeface(Fonts.getMedium());
        // The label is fixed here; callers can change it through getConfirmButton.
        confirmButton.setText(R.string.understood);
    }

    private void setupTitleView(Context context) {
        titleView = new TextView(context);
        titleView.setTypeface(Fonts.getMedium());
        titleView.setTextColor(Color.WHITE);
        titleView.setBackgroundColor(ColorUtils.getResolvedColor(R.color.confirmed_color));
        // Gap between the top icon and the title text.
        titleView.setCompoundDrawablePadding(padding);
        titleView.setGravity(Gravity.CENTER);

        titleView.setPadding(padding, padding, padding, padding);
    }

    public Button getConfirmButton() {
        return confirmButton;
    }

    public TextView getMessageView() {
        return messageView;
    }

    /**
     * Passing 0 removes the icon; a later setFeedbackState call replaces whatever is set here.
     */
    public void setTitleIcon(@DrawableRes int titleIconResId) {
        titleView.setCompoundDrawablesWithIntrinsicBounds(0, titleIconResId, 0, 0);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    // State 0 shows the pending look, any other value the confirmed look.
    public void setFeedbackState(int state) {
        titleView.setBackgroundColor(ContextCompat.getColor(getContext(), state == 0 ? R.color.pending_color : R.color.confirmed_color));
        // Both background and top icon are reset, so an icon from setTitleIcon is overwritten.
        titleView.setCompoundDrawablesWithIntrinsicBounds(0, state == 0 ? R.drawable.ic_thumb_down_white_48dp : R.drawable.ic_thumb_up_white_48dp, 0, 0);
    }

    /**
     * super is not called, so the text goes only to the custom title bar, not the dialog's own
     * title.
     */
    @Override
    public void setTitle(@StringRes int titleResId) {
        titleView.setText(titleResId);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

}
