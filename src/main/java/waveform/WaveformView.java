package waveform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import soundfile.AudioSource;

/**
 * Draws the gains of an AudioSource as vertical lines, one per pixel, with the selection
 * [start, end] highlighted and a playback cursor. Positions are in pixels at the current zoom;
 * the conversions to seconds, milliseconds and gain frames are here.
 */
public class WaveformView extends View {

    public interface WaveformListener {
        void waveformTouchStart(float x);

        void waveformTouchMove(float x);

        void waveformTouchEnd();

        void waveformFling(float velocity);

        void waveformDraw();

        void waveformZoomIn();
    }

    /** Pixels per gain frame at each zoom level. */
    private static final float[] ZOOM_FACTORS = {0.25f, 0.5f, 1f, 2f, 4f};

    private final Paint selectedPaint = new Paint();
    private final Paint unselectedPaint = new Paint();
    private final Paint playbackPaint = new Paint();
    private final GestureDetector gestureDetector;
    private WaveformListener listener;
    private AudioSource soundFile;
    private float[] heights;
    private int zoomLevel = 2;
    private int offset;
    private int selectionStart;
    private int selectionEnd;
    private int playbackPos = -1;
    private float density = 1f;
    private boolean initialized;

    public WaveformView(Context context) {
        super(context);
        selectedPaint.setColor(0xFF4FC3F7);
        unselectedPaint.setColor(0xFF757575);
        playbackPaint.setColor(0xFFFFFFFF);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (listener != null) {
                    listener.waveformFling(vx);
                }
                return true;
            }
        });
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    public boolean hasSoundFile() {
        return soundFile != null;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setSoundFile(AudioSource soundFile) {
        this.soundFile = soundFile;
        heights = null;
        initialized = soundFile != null;
    }

    /** Scales the gains to the view's height; density sets the line width. */
    public void recomputeHeights(float density) {
        this.density = density;
        if (soundFile == null) {
            return;
        }
        int[] gains = soundFile.getFrameGains();
        int max = 1;
        for (int g : gains) {
            max = Math.max(max, g);
        }
        heights = new float[gains.length];
        for (int i = 0; i < gains.length; i++) {
            heights[i] = gains[i] / (float) max;
        }
        selectedPaint.setStrokeWidth(density);
        unselectedPaint.setStrokeWidth(density);
        playbackPaint.setStrokeWidth(density * 2);
        invalidate();
    }

    private float factor() {
        return ZOOM_FACTORS[zoomLevel];
    }

    private int gainFrames() {
        return soundFile == null ? 0 : soundFile.getNumGainFrames();
    }

    private double framesPerSecond() {
        return soundFile == null ? 1.0 : soundFile.getSampleRate() / (double) AudioSource.SAMPLES_PER_FRAME;
    }

    /** Width of the whole waveform in pixels at the current zoom. */
    public int maxPos() {
        return (int) (gainFrames() * factor());
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(int level) {
        zoomLevel = Math.max(0, Math.min(ZOOM_FACTORS.length - 1, level));
        invalidate();
    }

    public boolean canZoomIn() {
        return zoomLevel < ZOOM_FACTORS.length - 1;
    }

    public boolean canZoomOut() {
        return zoomLevel > 0;
    }

    public void zoomIn() {
        if (canZoomIn()) {
            rescale(zoomLevel + 1);
            if (listener != null) {
                listener.waveformZoomIn();
            }
        }
    }

    public void zoomOut() {
        if (canZoomOut()) {
            rescale(zoomLevel - 1);
        }
    }

    /** Keeps the selection and the centre of the view on the same audio across a zoom change. */
    private void rescale(int newLevel) {
        float ratio = ZOOM_FACTORS[newLevel] / factor();
        int center = offset + getMeasuredWidth() / 2;
        selectionStart = (int) (selectionStart * ratio);
        selectionEnd = (int) (selectionEnd * ratio);
        if (playbackPos >= 0) {
            playbackPos = (int) (playbackPos * ratio);
        }
        zoomLevel = newLevel;
        offset = Math.max(0, (int) (center * ratio) - getMeasuredWidth() / 2);
        invalidate();
    }

    public double pixelsToSeconds(int pixels) {
        return pixels / factor() / framesPerSecond();
    }

    public int secondsToPixels(double seconds) {
        return (int) (seconds * framesPerSecond() * factor() + 0.5);
    }

    public int secondsToFrames(double seconds) {
        return (int) (seconds * framesPerSecond() + 0.5);
    }

    public int pixelsToMillisecs(int pixels) {
        return (int) (pixelsToSeconds(pixels) * 1000.0 + 0.5);
    }

    public int millisecsToPixels(int msecs) {
        return (int) (msecs / 1000.0 * framesPerSecond() * factor() + 0.5);
    }

    public void setParameters(int start, int end, int offset) {
        selectionStart = start;
        selectionEnd = end;
        this.offset = offset;
    }

    public int getStart() {
        return selectionStart;
    }

    public int getEnd() {
        return selectionEnd;
    }

    public int getOffset() {
        return offset;
    }

    public void setPlayback(int pos) {
        playbackPos = pos;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        if (listener == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                listener.waveformTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.waveformTouchMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.waveformTouchEnd();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (heights != null) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            int center = height / 2;
            int total = maxPos();
            for (int x = 0; x < width && offset + x < total; x++) {
                int pos = offset + x;
                int frame = Math.min(heights.length - 1, (int) (pos / factor()));
                float half = Math.max(density, heights[frame] * (center - density));
                Paint paint = pos >= selectionStart && pos < selectionEnd ? selectedPaint : unselectedPaint;
                canvas.drawLine(x, center - half, x, center + half, paint);
            }
            if (playbackPos >= offset && playbackPos < offset + width) {
                canvas.drawLine(playbackPos - offset, 0, playbackPos - offset, height, playbackPaint);
            }
        }
        if (listener != null) {
            listener.waveformDraw();
        }
    }
}
