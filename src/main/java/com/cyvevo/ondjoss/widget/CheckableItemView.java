package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

/**
 * Settings row with a title, an optional summary that follows the switch state, and a switch on
 * the end side. A tap anywhere on the row toggles the switch.
 */
public class CheckableItemView extends FrameLayout {
    private final TextView titleView;
    private final TextView summaryView;
    private final SwitchCompat switchView;
    private final Paint dividerPaint = new Paint();
    private CompoundButton.OnCheckedChangeListener listener;
    private String summaryOn;
    private String summaryOff;
    private boolean divider;

    public CheckableItemView(Context context) {
        super(context);
        setWillNotDraw(false);
        dividerPaint.setColor(0xffdddddd);
        dividerPaint.setStrokeWidth(1);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTextColor(0xff212121);
        titleView.setSingleLine(true);
        texts.addView(titleView);
        summaryView = new TextView(context);
        summaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        summaryView.setTextColor(0xff757575);
        summaryView.setVisibility(GONE);
        texts.addView(summaryView);
        LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.START);
        textParams.leftMargin = dp(21);
        textParams.rightMargin = dp(80);
        addView(texts, textParams);

        switchView = new SwitchCompat(context);
        switchView.setOnCheckedChangeListener((button, checked) -> {
            updateSummary();
            if (listener != null) {
                listener.onCheckedChanged(button, checked);
            }
        });
        LayoutParams switchParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.END);
        switchParams.rightMargin = dp(21);
        addView(switchView, switchParams);

        setMinimumHeight(dp(56));
        setOnClickListener(v -> switchView.toggle());
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    private void updateSummary() {
        String summary = switchView.isChecked() ? summaryOn : summaryOff;
        summaryView.setText(summary);
        summaryView.setVisibility(summary == null ? GONE : VISIBLE);
    }

    /**
     * Sets the title, whether a divider is drawn under the row, and the summaries shown while the
     * switch is on and off (null for none).
     */
    public void bind(String title, boolean divider, String summaryOn, String summaryOff) {
        titleView.setText(title);
        this.divider = divider;
        this.summaryOn = summaryOn;
        this.summaryOff = summaryOff;
        updateSummary();
        invalidate();
    }

    public void setChecked(boolean checked) {
        switchView.setChecked(checked);
    }

    public boolean isChecked() {
        return switchView.isChecked();
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        switchView.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (divider) {
            float y = getHeight() - 1;
            canvas.drawLine(dp(21), y, getWidth(), y, dividerPaint);
        }
    }
}
