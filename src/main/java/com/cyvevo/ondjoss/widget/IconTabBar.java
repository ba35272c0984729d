/*
 * Shows a row of seven equal-width image buttons, each with a selector background and its own
 * icon. onMeasure splits the width inside the padding evenly and measures every button to that
 * width. onLayout then places button i at i cell-widths from the left edge. The buttons are
 * exposed as a public array so callers can attach listeners.
 */
package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.cyvevo.ondjoss.R;

import app.util.KeyboardUtils;

public class IconTabBar extends ViewGroup {

    /**
     * The array length drives the constructor loop, so the icons array needs at least this many
     * entries.
     */
    public final ImageButton[] buttons = new ImageButton[7];

    public IconTabBar(Context context) {
        this(context, null);
    }

    public IconTabBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconTabBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final int[] icons = new int[] {
                R.drawable.ic_person_outline_blue_grey_700_24dp,
                R.drawable.outline_headset_black_24,
                R.drawable.outline_image_black_24,
                R.drawable.outline_videocam_black_24,
                R.drawable.outline_place_black_24,
                                R.drawable.outline_history_edu_black_24dp,
                                R.drawable.outline_file_present_black_24dp
        };
        final int len = buttons.length;
        for (int i = 0; i < len; i++) {
            final ImageButton b = this.createButton(icons[i]);
            buttons[i] = b;
            addView(b);
        }
    }

    private ImageButton createButton(int iconRes) {
        ImageButton b = new ImageButton(getContext());
        b.setClickable(true);
        b.setFocusable(true);
        b.setBackground(KeyboardUtils.createSelectorBackground(getContext()));
        b.setImageResource(iconRes);
        return b;
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Layout is redone only when this view's bounds change.
        if (!changed)
            return;
        // Every cell uses the first button's measured size. All the buttons are measured with the
        // same specs in onMeasure.
        final int cellWidth = buttons[0].getMeasuredWidth();
        final int cellHeight = buttons[0].getMeasuredHeight();
        for (int i = 0, n = buttons.length; i < n; i++) {
            View v = buttons[i];
            // Positions start at x 0 and y 0; the padding is used only when computing the cell
            // width.
            v.layout(i * cellWidth, 0, i * cellWidth + cellWidth, cellHeight);
        }
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer division: 720px wide with no padding gives 102px cells, which leaves 6px unused
        // at the right.
        final int cellWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                (MeasureSpec.getSize(widthMeasureSpec) - (getPaddingLeft() + getPaddingRight()))
                        / buttons.length, MeasureSpec.EXACTLY);
        for (View v : buttons) {
            v.measure(cellWidthMeasureSpec, heightMeasureSpec);
        }
        // The view's own size comes from the incoming specs, not from the buttons.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
