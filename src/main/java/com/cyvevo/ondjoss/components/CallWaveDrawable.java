package com.cyvevo.ondjoss.components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

import app.util.Utils;

/**
 * Glow shown on the tile of a participant who is speaking: a small white dot whose soft halo
 * swells and fades once a second. Each frame asks the host view for the next one.
 */
public class CallWaveDrawable extends Drawable {
    private static final long PERIOD = 1000;

    private final View parent;
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size = Utils.dpToPxRounded(12.0F);

    public CallWaveDrawable(View parent) {
        this.parent = parent;
        dotPaint.setColor(0xffffffff);
        haloPaint.setColor(0xffffffff);
    }

    @Override
    public void draw(Canvas canvas) {
        float phase = (SystemClock.uptimeMillis() % PERIOD) / (float) PERIOD;
        float cx = getBounds().exactCenterX();
        float cy = getBounds().exactCenterY();
        float dot = size / 4f;
        haloPaint.setAlpha((int) (120 * (1f - phase)));
        canvas.drawCircle(cx, cy, dot + (size / 2f - dot) * phase, haloPaint);
        canvas.drawCircle(cx, cy, dot, dotPaint);
        parent.postInvalidateOnAnimation();
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        dotPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        dotPaint.setColorFilter(colorFilter);
        haloPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
