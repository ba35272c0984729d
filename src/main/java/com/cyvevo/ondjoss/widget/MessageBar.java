/*
 * Shows one line of themed text in a bar of fixed height: a label pinned to the bottom with 16dp
 * side margins, at least 25dp tall, with 14dip text.
 */
package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;

import static app.util.Utils.dpToPxRounded;

public class MessageBar extends FrameLayout {
    private final TextView label;

    public MessageBar(Context context) {
        super(context);

        label = new TextView(context);
        addView(label, LayoutParamsFactory.createFrameParamsWithMargins(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM, dpToPxRounded(16), 0, dpToPxRounded(16), 0));

        label.setMinHeight(dpToPxRounded(25));
        label.setTypeface(Fonts.getTypeface());
        label.setTextColor(ThemeColors.getColor(ThemeColors.MESSAGE_BAR_TEXT));
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    }

    /**
     * Whatever the parent offers, the bar measures at exactly the offered width and exactly 40dp
     * high, so the label's height never grows the bar.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dpToPxRounded(40), MeasureSpec.EXACTLY));
    }

    /**
     * Takes a string resource id.
     */
    public void setText(int text) {label.setText(text);}

    public void setText(String text) {
        label.setText(text);
    }
}
