package com.cyvevo.ondjoss.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import app.util.Utils;

/**
 * A message bubble: a rectangle with 12dp corners, except the bottom corner on the sender's side,
 * which stays at 4dp (the tail) unless the next message continues the group. One instance is
 * shared by all rows, so the grouped flag is set before each draw.
 */
public class BubbleDrawable extends Drawable {
    private final boolean outgoing;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private final float[] radii = new float[8];
    private final GradientDrawable overlay = new GradientDrawable();
    private boolean grouped;

    public BubbleDrawable(boolean outgoing) {
        this.outgoing = outgoing;
        overlay.setShape(GradientDrawable.RECTANGLE);
        overlay.setColor(0x00000000);
        overlay.setStroke(1, 0x1a000000);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setGrouped(boolean grouped) {
        this.grouped = grouped;
    }

    /** The bubble's 1px edge, in the same shape; drawn over the bubble with the same bounds. */
    public Drawable getOverlay(Context context) {
        overlay.setCornerRadii(updateRadii());
        return overlay;
    }

    // Corner pairs run top-left, top-right, bottom-right, bottom-left.
    private float[] updateRadii() {
        float radius = Utils.dpToPxRounded(12);
        float tail = grouped ? radius : Utils.dpToPxRounded(4);
        for (int i = 0; i < 8; i++) {
            radii[i] = radius;
        }
        int tailIndex = outgoing ? 4 : 6;
        radii[tailIndex] = radii[tailIndex + 1] = tail;
        return radii;
    }

    @Override
    public void draw(Canvas canvas) {
        rect.set(getBounds());
        path.reset();
        path.addRoundRect(rect, updateRadii(), Path.Direction.CW);
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
