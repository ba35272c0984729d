package com.cyvevo.ondjoss.widget;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Frame animation read from a raw JSON resource (frame rate, first and last frame, and the
 * ellipse shape with its fill colour). It draws the shape scaled to its bounds and steps through
 * the frames while running. The resource is read the first time the drawable is attached to a
 * view (through its callback).
 */
public class RawAnimation extends Drawable implements Animatable {
    private final int rawRes;
    private final String cacheKey;
    private final int width;
    private final int height;
    private final int[] colorReplacement;
    private final boolean limitFps;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean loaded;
    private float shapeScale = 1f;
    private int frameCount = 1;
    private int frameDelay = 33;
    private int currentFrame;
    private int endFrame = -1;
    private int autoRepeat;
    private boolean running;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            int last = getLastFrame();
            if (currentFrame < last) {
                currentFrame++;
            } else if (autoRepeat > 0) {
                currentFrame = 0;
            } else {
                running = false;
                return;
            }
            invalidateSelf();
            scheduleSelf(this, SystemClock.uptimeMillis() + frameDelay);
        }
    };

    public RawAnimation(int rawRes, String cacheKey, int width, int height) {
        this(rawRes, cacheKey, width, height, false, null);
    }

    /**
     * limitFps halves the frame rate; colorReplacement holds pairs of colours (from, to) applied to
     * the fill colour.
     */
    public RawAnimation(int rawRes, String cacheKey, int width, int height, boolean limitFps, int[] colorReplacement) {
        this.rawRes = rawRes;
        this.cacheKey = cacheKey;
        this.width = width;
        this.height = height;
        this.colorReplacement = colorReplacement;
        this.limitFps = limitFps;
        paint.setColor(0xff9e9e9e);
    }

    private void ensureLoaded() {
        if (loaded || !(getCallback() instanceof View)) {
            return;
        }
        loaded = true;
        Resources res = ((View) getCallback()).getResources();
        try (InputStream in = res.openRawResource(rawRes)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            double fps = json.optDouble("fr", 30);
            frameDelay = (int) Math.max(1, Math.round(1000 / fps)) * (limitFps ? 2 : 1);
            frameCount = Math.max(1, json.optInt("op", 1) - json.optInt("ip", 0));
            JSONArray layers = json.optJSONArray("layers");
            JSONArray items = layers == null ? null
                    : layers.getJSONObject(0).getJSONArray("shapes").getJSONObject(0).getJSONArray("it");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if ("el".equals(item.optString("ty"))) {
                    shapeScale = (float) (item.getJSONObject("s").getJSONArray("k").getDouble(0)
                            / json.optDouble("w", 100));
                } else if ("fl".equals(item.optString("ty"))) {
                    JSONArray c = item.getJSONObject("c").getJSONArray("k");
                    int color = android.graphics.Color.argb((int) (c.optDouble(3, 1) * 255),
                            (int) (c.getDouble(0) * 255), (int) (c.getDouble(1) * 255), (int) (c.getDouble(2) * 255));
                    for (int k = 0; colorReplacement != null && k + 1 < colorReplacement.length; k += 2) {
                        if (colorReplacement[k] == color) {
                            color = colorReplacement[k + 1];
                        }
                    }
                    paint.setColor(color);
                }
            }
        } catch (Exception ignored) {
            // An unreadable resource leaves the grey shape and a single frame.
        }
    }

    private int getLastFrame() {
        return endFrame >= 0 ? Math.min(endFrame, frameCount - 1) : frameCount - 1;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public int getFrameCount() {
        ensureLoaded();
        return frameCount;
    }

    public int getCurrentFrame() {
        return currentFrame;
    }

    public void setCurrentFrame(int frame) {
        ensureLoaded();
        currentFrame = Math.max(0, Math.min(frame, frameCount - 1));
        invalidateSelf();
    }

    /**
     * Moves to the frame; stop also ends the playback. The last argument is kept for the callers'
     * form and redraws when true.
     */
    public void jumpToFrame(int frame, boolean stop, boolean redraw) {
        ensureLoaded();
        currentFrame = Math.max(0, Math.min(frame, frameCount - 1));
        if (stop) {
            stop();
        }
        if (redraw) {
            invalidateSelf();
        }
    }

    /**
     * Returns true when the end frame changed.
     */
    public boolean setEndFrame(int frame) {
        if (endFrame == frame) {
            return false;
        }
        endFrame = frame;
        return true;
    }

    /**
     * Greater than 0 repeats the animation from its first frame when it reaches the end.
     */
    public void setAutoRepeat(int autoRepeat) {
        this.autoRepeat = autoRepeat;
    }

    public void recycle() {
        stop();
    }

    @Override
    public void start() {
        ensureLoaded();
        if (running) {
            return;
        }
        running = true;
        unscheduleSelf(nextFrame);
        scheduleSelf(nextFrame, SystemClock.uptimeMillis() + frameDelay);
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(nextFrame);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void draw(Canvas canvas) {
        ensureLoaded();
        rect.set(getBounds());
        float insetX = rect.width() * (1 - shapeScale) / 2;
        float insetY = rect.height() * (1 - shapeScale) / 2;
        rect.inset(insetX, insetY);
        canvas.drawOval(rect, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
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
