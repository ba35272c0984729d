/*
 * Draws and drives a horizontal slider that a host view feeds with a size, touch events and a
 * canvas. thumbX, the thumb centre in pixels, is kept between 6dp and the track width minus 6dp by
 * the touch handling and by setProgress, and getProgress maps that span to 0 to 1. A touch on or
 * near the thumb drags it while keeping the grab offset, and a touch elsewhere on the track jumps
 * the thumb there. The listener hears the final progress only on release.
 */
package com.cyvevo.ondjoss.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import static app.util.Utils.dpToPxRounded;

public class SliderView {

    /**
     * Starts at the left end, which is progress 0.
     */
    private int thumbX = dpToPxRounded(6);
    private int trackWidth;
    private int trackHeight;
    private RectF trackRect = new RectF();
    private int trackThickness = dpToPxRounded(2);
    private int bgColor;
    private int thumbColor;
    private int fillColor;
    private boolean dragging;
    private int dragOffset;
    private boolean pressed;
    private int pressedColor;

    /**
     * One Paint is shared by every instance and created by the first constructor; draw sets its
     * colour before each shape.
     */
    private static Paint paint;

    public SliderView() {
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
    }

    public void draw(Canvas canvas) {
        // The track is a band trackThickness high, centred vertically; it is first drawn full
        // width in the background or pressed colour, then filled from 0 to thumbX.
        trackRect.set(0, trackHeight / 2f - trackThickness / 2f, trackWidth, trackHeight / 2f + trackThickness / 2f);
        paint.setColor(pressed ? pressedColor : bgColor);
        canvas.drawRoundRect(trackRect, dpToPxRounded(4), dpToPxRounded(4), paint);
        trackRect.set(0, trackHeight / 2f - trackThickness / 2f, thumbX, trackHeight / 2f + trackThickness / 2f);
        paint.setColor(fillColor);
        canvas.drawRoundRect(trackRect, dpToPxRounded(4), dpToPxRounded(4), paint);
        paint.setColor(thumbColor);
        // The thumb radius grows from 6dp to 8dp while dragging.
        canvas.drawCircle(thumbX, trackHeight / 2f, dragging ? dpToPxRounded(8) : dpToPxRounded(6), paint);
    }

    public float getProgress() {
        // Example at density 1 with a 112 px track: thumbX 56 gives (56 - 6) / 100 = 0.5.
        return (thumbX - dpToPxRounded(6)) / (float) (trackWidth - dpToPxRounded(12));
    }

    public boolean isDragging() {
        return dragging;
    }

    public boolean onTouch(int action, float x, float y) {
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                int thumbSz = dpToPxRounded(12);
                // A down within 12dp of the thumb centre horizontally, and up to 12dp above or
                // below the track, grabs the thumb and keeps the finger's offset so the thumb does
                // not jump.
                if (thumbX - thumbSz <= x && x <= thumbX + thumbSz && -thumbSz <= y && y <= trackHeight + thumbSz) {
                    dragging = true;
                    dragOffset = (int) (x - thumbX);
                    return true;
                }
                // Otherwise a down on the track moves the thumb under the finger, clamped to the
                // 6dp end limits.
                if (0 <= x && x <= trackWidth && -thumbSz < y && y < trackHeight + thumbSz) {
                    dragging = true;
                    thumbX = (int) x;
                    if (thumbX <= dpToPxRounded(6)) {
                        thumbX = dpToPxRounded(6);
                    } else if (thumbX > trackWidth - dpToPxRounded(6)) {
                        thumbX = trackWidth - dpToPxRounded(6);
                    }
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (dragging) {
                    if (listener != null) {
                        // Progress is reported only here, not during moves; ACTION_CANCEL ends the
                        // drag without reporting.
                        listener.onValueChanged(getProgress());
                    }
                    dragging = false;
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (dragging) {
                    dragging = false;
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (dragging) {
                    thumbX = (int) (x - dragOffset);
                    if (thumbX <= dpToPxRounded(6)) {
                        thumbX = dpToPxRounded(6);
                    } else if (thumbX > trackWidth - dpToPxRounded(6)) {
                        thumbX = trackWidth - dpToPxRounded(6);
                    }
                    return true;
                }
                break;
            }
        }
        return false;
    }

    public void setColors(int bg, int thumb, int fill, int pressed) {
        bgColor = bg;
        thumbColor = thumb;
        fillColor = fill;
        pressedColor = pressed;
    }

    public void setListener(ValueListener wrapper) {
        listener = wrapper;
    }

    private ValueListener listener;

    public interface ValueListener {
        public void onValueChanged(float progress);
    }

    /**
     * The value is stored as given and used unconverted as pixels in draw.
     */
    public void setTrackThickness(int dp) {
        trackThickness = dp;
    }

    public void setProgress(float progress) {
        // Ceil rounds up: with a 112 px track at density 1, progress 0.333 gives 6 + ceil(33.3) =
        // 40; values outside 0 to 1 end at the clamps.
        thumbX = dpToPxRounded(6) + (int) Math.ceil((trackWidth - dpToPxRounded(12)) * progress);
        if (thumbX <= dpToPxRounded(6)) {
            thumbX = dpToPxRounded(6);
        } else if (thumbX > trackWidth - dpToPxRounded(6)) {
            thumbX = trackWidth - dpToPxRounded(6);
        }
    }

    /**
     * Used by draw, by the touch bounds and by the progress mapping, so it must be set before
     * those.
     */
    public void setSize(int width, int height) {
        trackWidth = width;
        trackHeight = height;
    }

}
