package app.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.chat.message.MessageItem;
import chat.MessageListAdapter;

/**
 * Service message of a conversation (a member joined, the title changed...): its text in a
 * centred rounded label.
 */
public class ServiceMessageView extends FrameLayout {
    private final TextView textView;
    private MessageItem message;
    private MessageListAdapter.MessageListDelegate delegate;

    public ServiceMessageView(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTextColor(0xffffffff);
        textView.setGravity(Gravity.CENTER);
        int padH = dp(10);
        int padV = dp(4);
        textView.setPadding(padH, padV, padH, padV);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(12));
        background.setColor(0x66000000);
        textView.setBackground(background);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        params.topMargin = dp(6);
        params.bottomMargin = dp(6);
        params.leftMargin = dp(24);
        params.rightMargin = dp(24);
        addView(textView, params);
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    public void setMessage(MessageItem message) {
        this.message = message;
        textView.setText(message == null ? null : message.text);
    }

    public MessageItem getMessage() {
        return message;
    }

    public void setDelegate(MessageListAdapter.MessageListDelegate delegate) {
        this.delegate = delegate;
    }

    public MessageListAdapter.MessageListDelegate getDelegate() {
        return delegate;
    }
}
