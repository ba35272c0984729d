package com.cyvevo.ondjoss.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import app.util.Fonts;
import app.util.Utils;

/**
 * Round avatar of a fixed size: the photo loaded from its url, or until then the initials of the
 * name on a coloured disc.
 */
public class AvatarDrawable extends Drawable implements Target<Bitmap> {
    private static TextPaint textPaint;

    private final int width;
    private final int height;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    private Bitmap bitmap;
    private String initials = "";
    private String url;
    private Request request;

    public AvatarDrawable(int width, int height) {
        this.width = width;
        this.height = height;
        if (textPaint == null) {
            textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(0xffffffff);
            textPaint.setTypeface(Fonts.getTypeface());
        }
    }

    /** Two letters: the first of the first and of the last word, upper-cased. */
    static String initialsOf(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "";
        }
        String[] words = name.trim().split("\\s+");
        String first = words[0].substring(0, words[0].offsetByCodePoints(0, 1));
        if (words.length == 1) {
            return first.toUpperCase();
        }
        String last = words[words.length - 1];
        return (first + last.substring(0, last.offsetByCodePoints(0, 1))).toUpperCase();
    }

    public void setPlaceholder(String name, int color) {
        initials = initialsOf(name);
        backgroundPaint.setColor(color);
        invalidateSelf();
    }

    /** Loads the photo at url; a null url clears the photo and shows the placeholder. */
    public void setPhoto(Context context, String url) {
        if (url == null || url.isEmpty()) {
            this.url = null;
            if (request != null) {
                request.clear();
            }
            setBitmap(null);
            return;
        }
        if (url.equals(this.url) && (bitmap != null || (request != null && request.isRunning()))) {
            return;
        }
        // Glide refuses loads for a destroyed activity.
        if (context instanceof Activity && ((Activity) context).isDestroyed()) {
            return;
        }
        this.url = url;
        Glide.with(context).asBitmap().load(url).into(this);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRadius() {
        return Math.min(width, height) / 2;
    }

    /** Resumes a load that onDetach stopped. */
    public void onAttach() {
        if (request != null && !request.isRunning() && bitmap == null) {
            request.begin();
        }
    }

    public void onDetach() {
        if (request != null) {
            request.pause();
        }
    }

    /** Stops the load and forgets the photo, so the next setPhoto loads again. */
    public void release() {
        onDetach();
        if (request != null) {
            request.clear();
        }
        url = null;
        setBitmap(null);
    }

    private void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        imagePaint.setShader(bitmap == null ? null : new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        updateShaderMatrix();
        invalidateSelf();
    }

    private void updateShaderMatrix() {
        if (bitmap == null || imagePaint.getShader() == null) {
            return;
        }
        Rect b = getBounds();
        // Centre-crop: the bitmap scaled to cover the bounds.
        float scale = Math.max(b.width() / (float) bitmap.getWidth(), b.height() / (float) bitmap.getHeight());
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(b.left + (b.width() - bitmap.getWidth() * scale) / 2f,
                b.top + (b.height() - bitmap.getHeight() * scale) / 2f);
        imagePaint.getShader().setLocalMatrix(shaderMatrix);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        updateShaderMatrix();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float radius = Math.min(b.width(), b.height()) / 2f;
        if (bitmap != null) {
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, imagePaint);
            return;
        }
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, backgroundPaint);
        if (!initials.isEmpty()) {
            textPaint.setTextSize(radius * 0.8f);
            float textWidth = textPaint.measureText(initials);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            canvas.drawText(initials, b.exactCenterX() - textWidth / 2f, b.exactCenterY() - (fm.ascent + fm.descent) / 2f, textPaint);
        }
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
        backgroundPaint.setAlpha(alpha);
        imagePaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        imagePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        setBitmap(resource);
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        setBitmap(null);
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        setBitmap(null);
    }

    @Override
    public void getSize(SizeReadyCallback cb) {
        cb.onSizeReady(width, height);
    }

    @Override
    public void removeCallback(SizeReadyCallback cb) {
    }

    @Override
    public void setRequest(Request request) {
        this.request = request;
    }

    @Override
    public Request getRequest() {
        return request;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }
}
