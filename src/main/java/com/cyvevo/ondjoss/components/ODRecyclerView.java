/*
 * A RecyclerAdapters subclass that turns two-finger pinches into scale callbacks. When an
 * OnScaleListener is set, multi-pointer touches are taken from children in onInterceptTouchEvent
 * and fed to a ScaleGestureDetector. Its listener forwards each scale factor. Single-pointer
 * events, or any with no listener, go to the superclass as usual.
 */
package com.cyvevo.ondjoss.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class ODRecyclerView extends RecyclerAdapters {
    private ScaleGestureDetector scaleDetector;
    private OnScaleListener scaleListener;

    public ODRecyclerView(Context ctx) {
        this(ctx, null);
    }

    public ODRecyclerView(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);

        // Only the one- and two-argument constructors create scaleDetector; the three-argument one
        // leaves it null.
        scaleDetector = new ScaleGestureDetector(ctx, new ScaleGestureListener());
    }

    public ODRecyclerView(Context ctx, AttributeSet attrs, int defStyleAttr) {
        super(ctx, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Claiming the event stops child views from handling pinches as taps or drags.
        if (scaleListener != null && e.getPointerCount() > 1) return true;
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        try {
            if (scaleListener != null && e.getPointerCount() > 1 && scaleDetector.onTouchEvent(e)) {
                return true;
            } else {
                return super.onTouchEvent(e);
            }
        } catch (Exception ex) {
            // Any exception from the detector or superclass is reported as an unhandled event.
            return false;
        }
    }

    public void setOnScaleListener(OnScaleListener l) {
        this.scaleListener = l;
    }

    public interface OnScaleListener {
        void onScale2(float scaleFactor);
    }

    private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (scaleListener != null) {
                // The factor is the span ratio since the previous event, e.g. 1.1 when fingers
                // spread 10%.
                scaleListener.onScale2(detector.getScaleFactor());
                return true;
            }

            return super.onScale(detector);
        }
    }
}
