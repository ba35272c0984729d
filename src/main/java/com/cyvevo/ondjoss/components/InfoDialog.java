package com.cyvevo.ondjoss.components;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevo.ondjoss.R;

/**
 * A plain information dialog: optional header icon, a title, a message and a close button.
 */
public class InfoDialog extends Dialog {

    private final ImageView headerIcon;
    private final TextView titleView;
    private final TextView messageView;
    private final Button closeButton;

    public InfoDialog(Activity activity, boolean cancelable) {
        super(activity);
        setCancelable(cancelable);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        headerIcon = new ImageView(activity);
        headerIcon.setVisibility(ImageView.GONE);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        iconParams.gravity = Gravity.CENTER_HORIZONTAL;
        layout.addView(headerIcon, iconParams);
        titleView = new TextView(activity);
        titleView.setTextSize(18);
        layout.addView(titleView);
        messageView = new TextView(activity);
        layout.addView(messageView);
        closeButton = new Button(activity);
        closeButton.setText(R.string.close);
        layout.addView(closeButton);
        setContentView(layout);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setHeaderIcon(int resId) {
        headerIcon.setImageResource(resId);
        headerIcon.setVisibility(ImageView.VISIBLE);
    }

    public void setMessageText(CharSequence text) {
        messageView.setText(text);
    }

    public TextView getMessageView() {
        return messageView;
    }

    public Button getCloseButton() {
        return closeButton;
    }
}
