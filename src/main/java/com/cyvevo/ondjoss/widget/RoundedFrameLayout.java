/*
 * Clips everything its children draw to a rounded rectangle covering the whole view. The clip path
 * is rebuilt when the size changes and when the radius is set. dispatchDraw applies the clip only
 * around the children's drawing, so the layout's own background is not clipped.
 */
package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RoundedFrameLayout extends FrameLayout {

    /**
     * Zero by default, which gives square corners.
     */
    private float cornerRadius = 0;
    private final RectF contentRect = new RectF();
    private final Path clipPath = new Path();

    public RoundedFrameLayout(Context context) {
        this(context, null);
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Save and restoreToCount bracket the clip, so it does not carry over to whatever draws
        // after the children on the same canvas.
        int saveIndex = canvas.save();
        canvas.clipPath(clipPath);

        super.dispatchDraw(canvas);

        canvas.restoreToCount(saveIndex);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The path is rebuilt here for the new size, and in setCornerRadius for a new radius.
        clipPath.reset();
        contentRect.set(0, 0, w, h);
        clipPath.addRoundRect(contentRect, cornerRadius, cornerRadius, Path.Direction.CW);
        clipPath.close();
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        clipPath.reset();
        // Uses the rectangle from the last onSizeChanged; before the first layout it is empty, so
        // the new radius takes effect once a size is known.
        clipPath.addRoundRect(contentRect, cornerRadius, cornerRadius, Path.Direction.CW);
        clipPath.close();
        invalidate();
    }
}
