package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import app.util.Utils;

/**
 * One thin bar per story, side by side. Bars before the current one are full, the current one
 * fills over the duration its provider gives, the rest are empty. When the current bar fills,
 * the listener hears onBarFinished, or onBarComplete for the last bar.
 */
public class StoryProgressBar extends View {

    public interface DurationProvider {
        long getDuration(int index);
    }

    public interface ProgressListener {
        void onBarStart(int index);

        void onBarFinished(int index);

        void onBarPause();

        void onBarComplete();

        void onPlaybackToggle();
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final int barHeight = Utils.dpToPxRounded(2);
    private final int gap = Utils.dpToPxRounded(4);
    private DurationProvider durationProvider;
    private ProgressListener progressListener;
    private int barCount;
    private int currentIndex;
    private long elapsed;
    private long lastTick;
    private boolean running;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            elapsed += now - lastTick;
            lastTick = now;
            long duration = currentDuration();
            if (elapsed >= duration) {
                elapsed = duration;
                running = false;
                invalidate();
                int finished = currentIndex;
                if (progressListener != null) {
                    if (finished >= barCount - 1) {
                        progressListener.onBarComplete();
                    } else {
                        progressListener.onBarFinished(finished);
                    }
                }
                return;
            }
            invalidate();
            postOnAnimation(this);
        }
    };

    public StoryProgressBar(Context context) {
        super(context);
        trackPaint.setColor(0x66FFFFFF);
        fillPaint.setColor(0xFFFFFFFF);
    }

    public void setDurationProvider(DurationProvider provider) {
        durationProvider = provider;
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    /** Sets the number of bars and goes back to the first, stopped. */
    public void setBarsCount(int count) {
        stopTicker();
        barCount = Math.max(0, count);
        currentIndex = 0;
        elapsed = 0;
        invalidate();
    }

    public int getBarCount() {
        return barCount;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes the given bar current, empty, and starts filling it. */
    public void setCurrentIndex(int index) {
        if (barCount == 0) {
            return;
        }
        currentIndex = Math.max(0, Math.min(barCount - 1, index));
        start();
    }

    /** Fills the current bar again from empty. */
    public void start() {
        if (barCount == 0) {
            return;
        }
        stopTicker();
        elapsed = 0;
        if (progressListener != null) {
            progressListener.onBarStart(currentIndex);
        }
        startTicker();
    }

    public void pause() {
        if (running) {
            stopTicker();
            if (progressListener != null) {
                progressListener.onBarPause();
            }
        }
    }

    public void resume() {
        if (!running && barCount > 0 && elapsed < currentDuration()) {
            startTicker();
            if (progressListener != null) {
                progressListener.onPlaybackToggle();
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    private long currentDuration() {
        long d = durationProvider == null ? 5000 : durationProvider.getDuration(currentIndex);
        return Math.max(1, d);
    }

    private void startTicker() {
        running = true;
        lastTick = SystemClock.uptimeMillis();
        removeCallbacks(ticker);
        postOnAnimation(ticker);
    }

    private void stopTicker() {
        running = false;
        removeCallbacks(ticker);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopTicker();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), barHeight + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (barCount == 0) {
            return;
        }
        float width = (getWidth() - getPaddingLeft() - getPaddingRight() - gap * (barCount - 1)) / (float) barCount;
        float top = getPaddingTop();
        float radius = barHeight / 2f;
        for (int i = 0; i < barCount; i++) {
            float left = getPaddingLeft() + i * (width + gap);
            rect.set(left, top, left + width, top + barHeight);
            canvas.drawRoundRect(rect, radius, radius, trackPaint);
            float fraction = i < currentIndex ? 1f : i > currentIndex ? 0f : Math.min(1f, elapsed / (float) currentDuration());
            if (fraction > 0) {
                rect.set(left, top, left + width * fraction, top + barHeight);
                canvas.drawRoundRect(rect, radius, radius, fillPaint);
            }
        }
    }
}
