/*
 * Draws a rotating progress arc, with an optional centred close icon, onto a host view's canvas.
 * The host calls layout to place the ring and icon, setProgress to move the target, and draw for
 * each frame. draw renders, then advances the rotation and the eased progress by the time since
 * the previous frame and invalidates the ring's area, so frames keep coming until progress reaches
 * 1. The close icon and the interpolator are static, shared by all instances and loaded once from
 * the first host's context.
 */
package com.cyvevo.ondjoss.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.cyvevo.ondjoss.R;

import app.util.Utils;

public class ProgressRingDrawable {
    private final View view;
    private boolean showCancelIcon = true;
    private final Paint paint;
    private long lastFrameTime = 0;
    private float rotation = 0;
    private float targetProgress = 0;
    private float startProgress = 0;
    private long animTime = 0;
    private float currentProgress = 0;
    private static final int animationDuration = 300;
    private final RectF bounds = new RectF();
    private final RectF drawRect = new RectF();
    private int iconTop;
    private int iconLeft;
    private int iconSize;
    private boolean pressed;

    private static Drawable closeIcon;
    private static DecelerateInterpolator interpolator;
    /**
     * The arc rect is inset 4dp, more than half the 3dp stroke width, so the stroke stays inside
     * the bounds.
     */
    private final int strokeInset = Utils.dpToPxRounded(4.0f);

    ProgressRingDrawable(View view) {
        if (interpolator == null) {
            interpolator = new DecelerateInterpolator();
            closeIcon = ContextCompat.getDrawable(view.getContext(), R.drawable.ic_close_white_24dp);
        }

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(Utils.dpToPxRounded(3.0f));
        this.view = view;
    }

    private void invalidateBounds() {
        // Only the ring's rectangle is invalidated on the host view.
        view.invalidate((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
    }

    private void advanceAnimation() {
        long newTime = System.currentTimeMillis();
        long dt = newTime - lastFrameTime;
        lastFrameTime = newTime;

        // At full progress nothing advances or invalidates, which ends the frame loop.
        if (currentProgress != 1) {
            // One full turn every 3000 ms; a 16 ms frame turns 1.92 degrees.
            rotation += ((360 * dt) / 3000.0f);    // 3 seconds
            if (rotation >= 360) rotation = 0;

            float prog = targetProgress - startProgress;
            // Only increases are animated, because setProgress has already snapped currentProgress
            // down for decreases.
            if (prog > 0) {
                animTime += dt;
                if (animTime >= animationDuration) {    // 300 ms
                    currentProgress = targetProgress;
                    startProgress = targetProgress;
                    animTime = 0;
                } else {
                    // For example, with start 0.2, target 0.6 and 150 ms elapsed, the decelerate
                    // easing of 0.5 gives 0.75, so progress becomes 0.2 + 0.4 × 0.75 = 0.5.
                    float t = interpolator.getInterpolation((float) animTime / animationDuration);
                    currentProgress = startProgress + (prog * t);
                }
            }
            invalidateBounds();
        }
    }

    public void draw(Canvas canvas) {
        paint.setColor(color);
        drawRect.set(bounds.left + strokeInset, bounds.top + strokeInset,
                bounds.right - strokeInset, bounds.bottom - strokeInset);
        // The arc starts at 12 o'clock, and the sweep is at least 4 degrees so that zero progress
        // still shows a short mark.
        canvas.drawArc(drawRect, -90.0f + rotation, Math.max(4, 360 * currentProgress), false, paint);

        if (showCancelIcon) {
            closeIcon.setBounds(iconLeft, iconTop, iconLeft + iconSize, iconTop + iconSize);
            closeIcon.draw(canvas);
        }

        // Advanced after drawing, so the values computed here appear on the next frame.
        advanceAnimation();
    }

    public String getPercentText() {
        // Truncates rather than rounds: 0.456 gives "45%".
        return ((int) (currentProgress * 100)) + "%";
    }

    boolean isPressed() {
        return pressed;
    }

    public void press() {
        pressed = true;
    }

    public void release() {
        pressed = false;
    }

    public void setProgress(float progress, boolean animated) {
        // Setting the current target again is ignored, even with a different animated flag.
        if (targetProgress == progress) {
            return;
        }
        if (!animated) {
            currentProgress = progress;
            startProgress = progress;
        } else {
            // Going backwards is not animated: the arc drops to the new value at once.
            if (currentProgress > progress) {
                currentProgress = progress;
            }
            startProgress = currentProgress;
        }
        targetProgress = progress;
        animTime = 0;
        invalidateBounds();
    }

    void layout(int left, int top, int right, int bottom, int iconSize) {
        bounds.set(left, top, right, bottom);
        // Centres the icon. For example, bounds 0..100 with iconSize 24 give iconLeft 38.
        iconLeft = (int) (left + (right - left) / 2f - iconSize / 2f);
        iconTop = (int) (top + (bottom - top) / 2f - iconSize / 2f);
        this.iconSize = iconSize;
    }

    private int color = 0xFFFFFFFF;

    void setShowCancelIcon(boolean show) {
        showCancelIcon = show;
        invalidateBounds();
    }
}
