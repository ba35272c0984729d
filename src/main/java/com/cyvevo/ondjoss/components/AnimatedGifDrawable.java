package com.cyvevo.ondjoss.components;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import app.util.AppLog;

/**
 * A GIF file played frame by frame with the GIF decoder, drawn into a rectangle with rounded
 * corners. The frames advance while started, each after its own delay, and the parent view is
 * invalidated for every new frame.
 */
public class AnimatedGifDrawable extends Drawable implements Animatable {

    private static final GifDecoder.BitmapProvider BITMAPS = new GifDecoder.BitmapProvider() {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
            // Left to the garbage collector: a released frame may still be on screen.
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    };

    private final StandardGifDecoder decoder = new StandardGifDecoder(BITMAPS);
    private final boolean loop;
    private final boolean firstFrameOnly;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF drawRect = new RectF();
    private final Path clipPath = new Path();
    private final Matrix matrix = new Matrix();
    private final int[] cornerRadii = new int[4];
    private View parentView;
    private Bitmap frame;
    private boolean running;
    private boolean released;
    private boolean decoded;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (!running || released || !decoded) {
                return;
            }
            // Without looping, playback stops on the last frame.
            if (!loop && decoder.getCurrentFrameIndex() == decoder.getFrameCount() - 1) {
                running = false;
                return;
            }
            showNextFrame();
            scheduleNext();
        }
    };

    /**
     * Reads and decodes the file. loop repeats the animation; startAt (ms) skips the frames that
     * end before it; firstFrameOnly shows the first frame and never animates. width and height are
     * the intrinsic size.
     */
    public AnimatedGifDrawable(File file, boolean loop, long startAt, boolean firstFrameOnly, int width, int height) {
        this.loop = loop;
        this.firstFrameOnly = firstFrameOnly;
        drawRect.set(0, 0, width, height);
        try {
            decoded = decoder.read(Files.readAllBytes(file.toPath())) == GifDecoder.STATUS_OK && decoder.getFrameCount() > 0;
        } catch (IOException | RuntimeException e) {
            AppLog.logException(e);
        }
        if (decoded) {
            long elapsed = 0;
            showNextFrame();
            while (elapsed + decoder.getNextDelay() <= startAt && decoder.getCurrentFrameIndex() < decoder.getFrameCount() - 1) {
                elapsed += decoder.getNextDelay();
                showNextFrame();
            }
        }
    }

    private void showNextFrame() {
        decoder.advance();
        Bitmap next = decoder.getNextFrame();
        if (next != null) {
            frame = next;
            paint.setShader(new BitmapShader(frame, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            updateMatrix();
        }
        if (parentView != null) {
            parentView.invalidate();
        }
        invalidateSelf();
    }

    private void scheduleNext() {
        if (parentView != null) {
            parentView.postDelayed(nextFrame, Math.max(10, decoder.getNextDelay()));
        }
    }

    public void setParentView(View view) {
        this.parentView = view;
    }

    /** The frame shown now, or null when the file could not be decoded. */
    public Bitmap getAnimatedBitmap() {
        return frame;
    }

    public void setReleased(boolean released) {
        this.released = released;
    }

    /** Stops playback and frees the decoder; the drawable shows nothing afterwards. */
    public void recycle() {
        stop();
        decoder.clear();
        frame = null;
        paint.setShader(null);
    }

    /** Where the frame is drawn, scaled to fill the rectangle. */
    public void setDrawRect(int left, int top, int width, int height) {
        drawRect.set(left, top, left + width, top + height);
        updateMatrix();
    }

    /** Corner radii in px: top-left, top-right, bottom-right, bottom-left. */
    public void setCornerRadii(int[] radii) {
        System.arraycopy(radii, 0, cornerRadii, 0, Math.min(4, radii.length));
    }

    private void updateMatrix() {
        if (frame == null || paint.getShader() == null) {
            return;
        }
        matrix.setScale(drawRect.width() / frame.getWidth(), drawRect.height() / frame.getHeight());
        matrix.postTranslate(drawRect.left, drawRect.top);
        paint.getShader().setLocalMatrix(matrix);
    }

    @Override
    public void start() {
        if (running || released || !decoded || firstFrameOnly) {
            return;
        }
        running = true;
        scheduleNext();
    }

    @Override
    public void stop() {
        running = false;
        if (parentView != null) {
            parentView.removeCallbacks(nextFrame);
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void draw(Canvas canvas) {
        if (frame == null) {
            return;
        }
        float tl = cornerRadii[0], tr = cornerRadii[1], br = cornerRadii[2], bl = cornerRadii[3];
        clipPath.reset();
        clipPath.addRoundRect(drawRect, new float[]{tl, tl, tr, tr, br, br, bl, bl}, Path.Direction.CW);
        canvas.drawPath(clipPath, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) drawRect.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) drawRect.height();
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
