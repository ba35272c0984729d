/*
 * A vertical color slider: it paints a rounded bar filled with a fixed nine-stop gradient, plus a
 * round handle whose fill is the color at the touched height. A touch maps its y position to a
 * location in 0..1. colorAt interpolates the gradient at that location, and the result is stored
 * in colorPaint, which getCurrentColor reads back. Down and move events animate draggingFactor
 * toward 1, and onDraw uses that factor to slide the handle left and enlarge it; release animates
 * it back to 0. The delegate hears onDragStart once per gesture and onDragEnd when the gesture
 * ends.
 */
package com.cyvevo.ondjoss.widget;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import androidx.annotation.Keep;

import app.util.Utils;

public class LinearColorPickerView extends View {

    /**
     * Colors are paired index by index with gradientStops. Both arrays must keep the same length,
     * because colorAt and the LinearGradient read them in parallel.
     */
    private static final int[] gradientColors = new int[]{
        0xffea2739,
        0xffdb3ad2,
        0xff3051e3,
        0xff49c5ed,
        0xff80c864,
        0xfffcde65,
        0xfffc964d,
        0xff000000,
        0xffffffff
    };
    /**
     * Positions in 0..1 of the matching colors, ascending, with the first at 0 and the last at 1.
     * colorAt relies on the last stop being 1, so its search always finds a right-hand stop.
     */
    private static final float[] gradientStops = new float[]{
        0.0f,
        0.14f,
        0.24f,
        0.39f,
        0.49f,
        0.62f,
        0.73f,
        0.85f,
        1.0f
    };

    /**
     * Starts at the second-to-last stop, 0.85, where colorAt returns gradientColors[7] unchanged
     * because the factor is 0.
     */
    private float  location = LinearColorPickerView.gradientStops[LinearColorPickerView.gradientStops.length - 2];
    private DragListener delegate;
    /**
     * Whether the handle is in its enlarged state; setDragging starts an animation only when this
     * value changes.
     */
    private boolean dragging;
    /**
     * True from the first down or move of a gesture until release or cancel. This makes
     * onDragStart fire once per gesture and onDragEnd fire only after a start.
     */
    private boolean touchStarted;
    /**
     * A slight overshoot, so the animated factor can briefly pass its target before settling.
     */
    private final OvershootInterpolator interpolator = new OvershootInterpolator(1.02F);
    private final RectF bounds = new RectF();
    private final Paint gradientPaint;
    private final Paint colorPaint;
    private final Paint borderPaint;

    public LinearColorPickerView(Context context) {
        super(context);
        this.gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.setWillNotDraw(false);
        this.borderPaint.setStyle(Paint.Style.FILL);
        this.borderPaint.setColor(0xffcccccc);
        this.colorPaint.setStyle(Paint.Style.FILL);
        // Seeds the handle color from the initial location, so getCurrentColor is meaningful
        // before any touch.
        this.colorPaint.setColor(colorAt(this.location));
    }
    private void setDragging(boolean value) {
        if(this.dragging == value) {
            return;
        }

        this.dragging = value;
        float target = this.dragging ? 1.0F : 0.0F;
        // Each animation frame is passed to setDraggingFactor. It starts from the current factor,
        // so a reversal mid-animation carries on without a jump.
        ValueAnimator animator = ValueAnimator.ofFloat(draggingFactor, target);
        animator.addUpdateListener(a -> setDraggingFactor((float) a.getAnimatedValue()));
        animator.setInterpolator(this.interpolator);
        animator.setDuration(300L);
        animator.start();
    }
    @Keep
    private void setDraggingFactor(float v) {
        this.draggingFactor  = v;
        this.invalidate();
    }

    /**
     * Only recolors the handle and redraws; the caller sets the location field itself, as
     * onTouchEvent does just before calling this.
     */
    private void setLocation(float value) {
        int color = colorAt(value);
        this.colorPaint.setColor(color);
        this.invalidate();
    }

    // Linearly interpolates between the two gradient stops surrounding value.
    int colorAt(float value) {
        if(value <= 0.0F) {
            return LinearColorPickerView.gradientColors[0];
        } else if(value >= 1.0F) {
            return LinearColorPickerView.gradientColors[LinearColorPickerView.gradientColors.length - 1];
        } else {
            // For any value inside (0,1) the loop breaks, because the last stop is 1.0. For
            // example, 0.5 first falls below stop 0.62 at index 5, giving left index 4 (stop
            // 0.49).
            int leftIndex = -1;

            int rightIndex;
            for(rightIndex = 1; rightIndex < LinearColorPickerView.gradientStops.length; ++rightIndex) {
                if(LinearColorPickerView.gradientStops[rightIndex] > value) {
                    leftIndex = rightIndex - 1;
                    break;
                }
            }

            float left = LinearColorPickerView.gradientStops[leftIndex];
            int leftColor = LinearColorPickerView.gradientColors[leftIndex];
            float right = LinearColorPickerView.gradientStops[rightIndex];
            int rightColor = LinearColorPickerView.gradientColors[rightIndex];
            // Worked example: for 0.5 the factor is (0.5 - 0.49) / (0.62 - 0.49), about 0.077, so
            // each channel moves about 8% from the left color toward the right one. The clamp
            // keeps the factor in 0..1.
            float factor = Math.min(Math.max(0.0F, (value - left) / (right - left)), 1.0F);
            int r = Color.red(leftColor);
            int g = Color.green(leftColor);
            int b = Color.blue(leftColor);
            // Alpha is always fully opaque, and each channel is truncated toward zero by the int
            // cast.
            return Color.argb(255, Math.min(255, (int)(r + (Color.red(rightColor) - r) * factor)), Math.min(255, (int)(g + (Color.green(rightColor) - g) * factor)), Math.min(255, (int)(b + (Color.blue(rightColor) - b) * factor)));
        }
    }

    public int getCurrentColor() {
        return this.colorPaint.getColor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Corner radius of the bar; it is also the margin that keeps the handle center clear of
        // the rounded ends.
        int radius = this.isInEditMode() ? 40 : Utils.dpToPxRounded(14.0F);
        canvas.drawRoundRect(this.bounds, (float)radius, (float)radius, this.gradientPaint);
        // At factor 0 the handle sits on the bar's center line; at factor 1 it moves 70dp to the
        // left, outside the bar.
        float x = this.bounds.centerX() + this.draggingFactor * (float)(this.isInEditMode() ? -100 : -Utils.dpToPxRounded(70.0F));
        // The handle center follows location, clamped to [radius, height - radius]. For example,
        // with height 400 and radius 40, location 0.05 (y 20) is drawn at y 40.
        float y = Math.min(Math.max((float)radius, this.location * this.bounds.height()), this.bounds.height() - (float)radius);
        // The base radius is half the view width and doubles at factor 1. The gray disc is drawn
        // 2dp larger than the colored one, leaving a 2dp ring.
        float add = this.bounds.centerX() * (this.draggingFactor + 1.0F);
        canvas.drawCircle(x, y, add - (float)Utils.dpToPxRounded(2.0F), borderPaint);
        canvas.drawCircle(x, y, add - (float)Utils.dpToPxRounded(4.0F), colorPaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // bounds is in local coordinates, so only the width and height taken from the layout edges
        // matter.
        this.bounds.set(0.0F, 0.0F, (float)(right - left), (float)(bottom - top));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The gradient runs top to bottom over the full height, so y / height in onTouchEvent
        // picks the same color the bar shows at that point.
        LinearGradient gradient = new LinearGradient(0.0F, 0.0F, 0.0F, (float)height,  LinearColorPickerView.gradientColors,  LinearColorPickerView.gradientStops, Shader.TileMode.REPEAT);
        this.gradientPaint.setShader(gradient);
    }
    private float draggingFactor;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Multi-touch and the disabled state fall through to return false.
        if(event.getPointerCount() <= 1 && this.isEnabled()) {
            float y = event.getY();
            switch(event.getActionMasked()) {
                // 0 and 2 are ACTION_DOWN and ACTION_MOVE.
                case 0:
                case 2:
                    if(!this.touchStarted) {
                        this.touchStarted = true;
                        if(this.delegate != null) {
                            this.delegate.onDragStart();
                        }
                    }

                    // Maps y to 0..1 of the height. For example, y 100 on a 400px bar gives 0.25,
                    // and touches above or below the bar clamp to 0 or 1.
                    this.location = Math.max(0.0F, Math.min(y / this.bounds.height(), 1.0F));
                    this.setLocation(this.location);
                    this.setDragging(true);
                    // Claiming the down event keeps the following moves coming to this view.
                    return true;
                // 1, 3 and 6 are ACTION_UP, ACTION_CANCEL and ACTION_POINTER_UP; these cases fall
                // through to return false.
                case 1:
                case 3:
                case 6:
                    if(this.touchStarted && this.delegate != null) {
                        this.delegate.onDragEnd();
                    }

                    this.touchStarted = false;
                    this.setDragging(false);
            }

        }

        return false;
    }

    public void setDelegate(DragListener listener) {
        this.delegate = listener;
    }

    /**
     * Gesture callbacks: onDragStart comes before the first location update, and onDragEnd comes
     * on release or cancel.
     */
    public interface DragListener {
        void onDragStart();

        void onDragEnd();
    }
}
