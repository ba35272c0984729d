package com.cyvevo.ondjoss.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import app.util.ThemeColors;
import app.util.Utils;

/* Draws a themed strip with a single line of optional text, starting at
 * textStart from the left edge and ellipsized to keep the same padding
 * on the right.
 *  */

@SuppressLint("ViewConstructor")
public class ElidedTextView extends View {
    /**
     * Shared across instances so onDraw allocates nothing; it holds bounds only during one draw.
     */
    private static final RectF sharedBounds = new RectF();
    /**
     * This is both the left inset of the text and the right padding kept when ellipsizing.
     */
    private final int textStart;
    private String text;
    /**
     * The text as fitted to the last measured width; text itself stays whole for the next measure.
     */
    private String shownText;

    public ElidedTextView(Context context, final int dtextStart) {
        super(context);

        textStart = dtextStart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With null text nothing is drawn, not even the background strip.
        if (text == null) return;
        sharedBounds.set(0, 0, getWidth(), getHeight());
        canvas.drawRect(sharedBounds, ThemeColors.sectionBackgroundPaint);
        ThemeColors.sectionShadowDrawable.setBounds(0, 0, getWidth(), getHeight());
        ThemeColors.sectionShadowDrawable.draw(canvas);
        // The baseline is fixed at 21 dp inside the 32 dp strip.
        canvas.drawText(shownText, textStart, Utils.dpToPxRounded(21), ThemeColors.sectionTextPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is always 32 dp regardless of the spec.
        int height = Utils.dpToPxRounded(32);

        if (!Utils.isBlank(text)) {
            // Available width leaves textStart on both sides: 360 px wide with textStart 48 leaves
            // 264 px.
            shownText = String.valueOf(TextUtils.ellipsize(text, ThemeColors.sectionTextPaint, width - (textStart * 2), TextUtils.TruncateAt.END));
        }

        setMeasuredDimension(width, height);
    }

    public void setText(int textResourceId) {
        setText(getResources().getString(textResourceId));
    }

    /**
     * This only redraws; the text is fitted to the width at the next measure.
     */
    public void setText(String what) {
        text = what;
        shownText = what;
        invalidate();
    }
}
