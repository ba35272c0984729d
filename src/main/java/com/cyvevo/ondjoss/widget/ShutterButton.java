package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Camera shutter: a tap takes a photo, holding it records a video. The delegate decides what each
 * gesture does. While recording, an arc around the button fills over the maximum duration.
 */
public class ShutterButton extends View {

    public enum State {
        DEFAULT,
        RECORDING
    }

    public interface Delegate {
        /** Called once the press has been held past the long-press timeout; true if recording began. */
        boolean onPressStart();

        /** Called when the finger lifts. */
        void onRelease();

        /** Called for each move while held, with the offset from the press point. */
        boolean onDrag(float tx, float ty);

        /** Called when the gesture is cancelled while recording. */
        void onRecordingAborted();
    }

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private final Runnable longPress = this::onLongPress;
    private Delegate delegate;
    private State state = State.DEFAULT;
    private boolean pressed;
    private float downX;
    private float downY;
    private int maxSeconds;
    private long recordStart;

    public ShutterButton(Context context) {
        this(context, null);
    }

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4 * density);
        ringPaint.setColor(Color.WHITE);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(4 * density);
        progressPaint.setColor(Color.RED);
        setClickable(true);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public State getState() {
        return state;
    }

    public void setState(State state, boolean animated) {
        this.state = state;
        if (state == State.RECORDING) {
            recordStart = SystemClock.uptimeMillis();
        }
        invalidate();
    }

    /** Length in seconds that the recording arc takes to fill. */
    public void setMaxSeconds(int seconds) {
        this.maxSeconds = seconds;
        invalidate();
    }

    /** Enters the recording state with an arc that fills over the given seconds. */
    public void pulse(int seconds) {
        setMaxSeconds(seconds);
        setState(State.RECORDING, true);
    }

    /** Back to the idle look: not recording, not pressed. */
    public void reset() {
        resetPressState();
        maxSeconds = 0;
        setState(State.DEFAULT, false);
    }

    public void resetPressState() {
        pressed = false;
        removeCallbacks(longPress);
        invalidate();
    }

    private void onLongPress() {
        if (pressed && delegate != null && delegate.onPressStart()) {
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                downX = event.getX();
                downY = event.getY();
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressed && delegate != null) {
                    delegate.onDrag(event.getX() - downX, event.getY() - downY);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (pressed) {
                    removeCallbacks(longPress);
                    if (delegate != null) {
                        delegate.onRelease();
                    }
                    pressed = false;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                boolean recording = state == State.RECORDING;
                resetPressState();
                if (recording && delegate != null) {
                    delegate.onRecordingAborted();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float stroke = ringPaint.getStrokeWidth();
        float radius = Math.min(cx, cy) - stroke;
        canvas.drawCircle(cx, cy, radius, ringPaint);
        boolean recording = state == State.RECORDING;
        // Idle it is a white disc, smaller while pressed; recording it is a smaller red disc.
        fillPaint.setColor(recording ? Color.RED : isEnabled() ? Color.WHITE : Color.GRAY);
        float inner = recording ? radius * 0.5f : pressed ? radius * 0.7f : radius * 0.8f;
        canvas.drawCircle(cx, cy, inner, fillPaint);
        if (recording && maxSeconds > 0) {
            float elapsed = (SystemClock.uptimeMillis() - recordStart) / 1000f;
            float sweep = Math.min(1f, elapsed / maxSeconds) * 360f;
            arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
            canvas.drawArc(arcRect, -90, sweep, false, progressPaint);
            if (sweep < 360f) {
                postInvalidateOnAnimation();
            }
        }
    }
}
