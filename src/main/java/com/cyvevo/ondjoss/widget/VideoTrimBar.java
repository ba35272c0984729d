package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Video trimming strip: frames of the video side by side, a left and a right handle bounding the
 * kept part (as fractions of the whole video), and a playhead inside that part. progress is the
 * playhead's place between the handles, 0 at the left one and 1 at the right one.
 */
public class VideoTrimBar extends View {

    public interface Delegate {
        /** dragging is true for the playhead, false for a handle. */
        void onTouchStart(boolean dragging);

        void onTouchEnd(boolean dragging);

        /** The playhead moved; progress is its place in the whole video. */
        void onProgressChanged(float progress);

        void onLeftChanged(float progress);

        void onRightChanged(float progress);
    }

    private static final int NONE = 0;
    private static final int LEFT = 1;
    private static final int RIGHT = 2;
    private static final int PLAYHEAD = 3;

    private final Paint dimPaint = new Paint();
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    private final Rect frameRect = new Rect();
    private final int handleWidth;
    private final List<Bitmap> frames = new ArrayList<>();
    private Delegate delegate;
    private float progressLeft;
    private float progressRight = 1f;
    private float progress;
    private float minProgressDiff;
    private float maxProgressDiff = 1f;
    private boolean canTouchEdges = true;
    private int touched = NONE;
    private float touchOffset;
    private Thread frameLoader;

    public VideoTrimBar(Context context) {
        super(context);
        handleWidth = Math.round(12 * getResources().getDisplayMetrics().density);
        dimPaint.setColor(0x99000000);
        handlePaint.setColor(Color.WHITE);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public float getProgressLeft() {
        return progressLeft;
    }

    public float getProgressRight() {
        return progressRight;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    /** Smallest kept part, as a fraction of the video. */
    public void setMinProgressDiff(float diff) {
        minProgressDiff = diff;
    }

    /** Largest kept part, as a fraction of the video; the right handle is pulled in to respect it. */
    public void setMaxProgressDiff(float diff) {
        maxProgressDiff = diff;
        if (progressRight - progressLeft > diff) {
            progressRight = Math.min(1f, progressLeft + diff);
            invalidate();
        }
    }

    /** Whether the handles can be dragged; the playhead always can. */
    public void setCanTouchEdges(boolean canTouchEdges) {
        this.canTouchEdges = canTouchEdges;
    }

    public boolean isDragging() {
        return touched != NONE;
    }

    /** Sets the kept part and loads frames of the video at path to show in the strip. */
    public void setVideo(String path, float left, float right) {
        progressLeft = left;
        progressRight = right;
        clearFrames();
        final int count = Math.max(1, (getWidth() - 2 * handleWidth) / Math.max(1, getHeight()));
        final int frameHeight = Math.max(1, getHeight());
        frameLoader = new Thread(() -> loadFrames(path, count, frameHeight), "VideoTrimBar");
        frameLoader.start();
        invalidate();
    }

    private void loadFrames(String path, int count, int frameHeight) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long durationUs = durationText == null ? 0 : Long.parseLong(durationText) * 1000L;
            Thread self = Thread.currentThread();
            for (int i = 0; i < count && frameLoader == self; i++) {
                Bitmap frame = retriever.getFrameAtTime(durationUs * i / count, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame == null) {
                    break;
                }
                int width = Math.max(1, frame.getWidth() * frameHeight / Math.max(1, frame.getHeight()));
                Bitmap scaled = Bitmap.createScaledBitmap(frame, width, frameHeight, true);
                post(() -> {
                    if (frameLoader == self) {
                        frames.add(scaled);
                        invalidate();
                    }
                });
            }
        } catch (RuntimeException e) {
            // No frames: the strip stays empty.
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public void clearFrames() {
        frameLoader = null;
        frames.clear();
        invalidate();
    }

    private float trackWidth() {
        return Math.max(1, getWidth() - 2 * handleWidth);
    }

    private float xOf(float fraction) {
        return handleWidth + fraction * trackWidth();
    }

    private float fractionOf(float x) {
        return Math.max(0f, Math.min(1f, (x - handleWidth) / trackWidth()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float left = xOf(progressLeft);
                float right = xOf(progressRight);
                float playhead = xOf(progressLeft + progress * (progressRight - progressLeft));
                if (canTouchEdges && Math.abs(x - (left - handleWidth / 2f)) <= handleWidth) {
                    touched = LEFT;
                    touchOffset = x - left;
                } else if (canTouchEdges && Math.abs(x - (right + handleWidth / 2f)) <= handleWidth) {
                    touched = RIGHT;
                    touchOffset = x - right;
                } else if (x >= left && x <= right) {
                    touched = PLAYHEAD;
                    touchOffset = x - playhead;
                } else {
                    return false;
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (delegate != null) {
                    delegate.onTouchStart(touched == PLAYHEAD);
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                float fraction = fractionOf(x - touchOffset);
                if (touched == LEFT) {
                    fraction = Math.max(Math.min(fraction, progressRight - minProgressDiff), progressRight - maxProgressDiff);
                    progressLeft = Math.max(0f, fraction);
                    if (delegate != null) {
                        delegate.onLeftChanged(progressLeft);
                    }
                } else if (touched == RIGHT) {
                    fraction = Math.min(Math.max(fraction, progressLeft + minProgressDiff), progressLeft + maxProgressDiff);
                    progressRight = Math.min(1f, fraction);
                    if (delegate != null) {
                        delegate.onRightChanged(progressRight);
                    }
                } else if (touched == PLAYHEAD) {
                    float clamped = Math.max(progressLeft, Math.min(progressRight, fraction));
                    float span = progressRight - progressLeft;
                    progress = span <= 0 ? 0f : (clamped - progressLeft) / span;
                    if (delegate != null) {
                        delegate.onProgressChanged(clamped);
                    }
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touched != NONE) {
                    boolean playhead = touched == PLAYHEAD;
                    touched = NONE;
                    if (delegate != null) {
                        delegate.onTouchEnd(playhead);
                    }
                    invalidate();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        // Frames side by side across the track.
        int x = handleWidth;
        for (Bitmap frame : frames) {
            frameRect.set(x, 0, x + frame.getWidth(), height);
            canvas.drawBitmap(frame, null, frameRect, framePaint);
            x += frame.getWidth();
        }
        float left = xOf(progressLeft);
        float right = xOf(progressRight);
        // The parts cut off are dimmed.
        canvas.drawRect(handleWidth, 0, left, height, dimPaint);
        canvas.drawRect(right, 0, getWidth() - handleWidth, height, dimPaint);
        // Handles just outside the kept part, joined by a thin frame.
        float radius = handleWidth / 3f;
        rect.set(left - handleWidth, 0, left, height);
        canvas.drawRoundRect(rect, radius, radius, handlePaint);
        rect.set(right, 0, right + handleWidth, height);
        canvas.drawRoundRect(rect, radius, radius, handlePaint);
        float line = handleWidth / 6f;
        canvas.drawRect(left, 0, right, line, handlePaint);
        canvas.drawRect(left, height - line, right, height, handlePaint);
        // The playhead.
        float playhead = left + progress * (right - left);
        rect.set(playhead - line, 0, playhead + line, height);
        canvas.drawRoundRect(rect, line, line, handlePaint);
    }
}
