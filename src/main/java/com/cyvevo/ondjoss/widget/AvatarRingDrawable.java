/*
 * Draws a round avatar framed by a segmented ring: a full track circle in the inactive theme
 * color, then segmentCount arcs in the active color, and inside the ring either a Glide-loaded
 * bitmap clipped to a circle or a colored disc with a centered text label. The drawable is its own
 * Glide target: loadImage starts the request, getSize asks for just the inner image area, and the
 * load callbacks feed setBitmap, which keys the bitmap by url so repeated deliveries are ignored.
 * startAnimation and stopAnimation toggle the attached flag, which gates every redraw, and restart
 * or clear the request.
 */
package com.cyvevo.ondjoss.widget;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.cyvevo.ondjoss.components.CrashReporter;

import com.bumptech.glide.request.Request;

import com.bumptech.glide.request.transition.Transition;

import app.util.Fonts;
import app.util.ThemeColors;
import app.util.Utils;

public class AvatarRingDrawable extends Drawable implements com.bumptech.glide.request.target.Target<Bitmap> {
    /**
     * Shared by all instances and built by the first constructor call, so the label size and
     * typeface are fixed from then on.
     */
    private static TextPaint textPaint;
    private final RectF imageRect = new RectF();
    private final RectF arcRect = new RectF();
    private final Rect textBounds = new Rect();
    private final float ringStroke = Utils.dpToPx(2.0f);
    private final float gap = Utils.dpToPx(2.0f);
    /**
     * Band kept free for the ring around the image; at 2px per dp both values are 4px and inset is
     * 8px, so a 96px drawable leaves an 80px image area.
     */
    private final int inset = (int) Math.ceil(gap + ringStroke);
    /**
     * Half the track stroke, so the arcs run along the same center line as the track.
     */
    private final int arcInset;
    private final int height;
    private final int width;
    private boolean attached;
    private Paint backgroundPaint;
    private Bitmap bitmap;
    private int cornerRadius;
    private Paint imagePaint;
    private String label;
    private String loadedKey;
    private Request request;
    private Paint ringPaint;
    /**
     * Degrees from one segment start to the next, less half the gap; recomputed only while
     * segmentCount is positive.
     */
    private int segmentAngle;
    private int segmentCount;
    /**
     * Empty degrees between neighbouring segments: 15 for two or more, 0 for a single segment so
     * it closes into a full circle.
     */
    private int segmentGap = 15;
    private Paint trackPaint;
    private String url;

    public AvatarRingDrawable(int width, int height) {
        this.width = width;
        this.height = height;
        if (textPaint == null) {
            textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {
                {
                    setColor(Color.WHITE);
                    setTextSize(Utils.dpToPxRounded(22.0f));
                    setTypeface(Fonts.getTypeface());
                }
            };
        }
        this.backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Half the larger side, so a square image area draws as a circle.
        this.cornerRadius = Math.max(width, height) / 2;
        this.ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.ringPaint.setStyle(Paint.Style.STROKE);
        this.ringPaint.setStrokeCap(Paint.Cap.ROUND);
        this.ringPaint.setStrokeWidth(this.ringStroke);
        this.trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.trackPaint.setStyle(Paint.Style.STROKE);
        // The track stroke fills the whole inset band, covering gap and ring width together.
        this.trackPaint.setStrokeWidth(this.inset);
        this.arcInset = this.inset / 2;
    }

    /**
     * For three segments: gap 15, angle 360/3 - 15/2 = 120 - 7 = 113 by integer division; draw
     * then starts at 277, sweeps 105.5 each and steps 120, keeping the arcs evenly spaced. One
     * segment gives angle 360, a full circle from 270. A count of zero or less keeps the previous
     * angle, which draw then ignores.
     */
    private void updateSegmentLayout() {
        int i;
        if (this.segmentCount > 1) {
            i = 15;
        } else {
            i = 0;
        }
        this.segmentGap = i;
        if (this.segmentCount > 0) {
            this.segmentAngle = (360 / this.segmentCount) - (this.segmentGap / 2);
        }
    }

    public void onStart() {
    }

    public void removeCallback(com.bumptech.glide.request.target.SizeReadyCallback callback) {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Half the bounds width serves as both center coordinates, measured from the canvas
        // origin.
        int width = bounds.width() / 2;
        this.trackPaint.setColor(ThemeColors.getColor(ThemeColors.avatarRingInactive));
        // Radius minus half the stroke keeps the track stroke inside the bounds.
        canvas.drawCircle((float) width, (float) width, ((float) width) - (this.trackPaint.getStrokeWidth() / 2.0f), this.trackPaint);
        this.ringPaint.setColor(ThemeColors.getColor(this.segmentCount > 0 ? ThemeColors.avatarRingActive : ThemeColors.avatarRingInactive));
        if (this.segmentCount > 0) {
            // Segments start at the top of the circle, separated by segmentGap degrees
            int startAngle = 270 + (this.segmentGap / 2);
            for (int i = 0; i < this.segmentCount; i++) {
                canvas.drawArc(this.arcRect, (float) startAngle, ((float) this.segmentAngle) - (((float) this.segmentGap) / 2.0f), false, this.ringPaint);
                startAngle += this.segmentAngle + (this.segmentGap / 2);
            }
        }
        // When setVisible has hidden the drawable, only the ring is drawn.
        if (isVisible()) {
            if (this.bitmap != null) {
                canvas.save();
                // Translating lines the shader-mapped bitmap, sized to the inner area by getSize,
                // up with imageRect at the origin.
                canvas.translate((float) (bounds.left + this.inset), (float) (bounds.top + this.inset));
                canvas.drawRoundRect(this.imageRect, (float) this.cornerRadius, (float) this.cornerRadius, this.imagePaint);
            } else if (!Utils.isBlank(this.label)) {
                canvas.save();
                canvas.translate((float) (bounds.left + this.inset), (float) (bounds.top + this.inset));
                canvas.drawRoundRect(this.imageRect, (float) this.cornerRadius, (float) this.cornerRadius, this.backgroundPaint);
                // After translating by inset, subtracting inset again puts the text center at
                // (width, width) in bounds coordinates; textBounds.left and bottom correct for the
                // glyph box offset measured in setLabel.
                canvas.drawText(this.label, ((((float) width) - (((float) this.textBounds.width()) / 2.0f)) - ((float) this.textBounds.left)) - ((float) this.inset), (((((float) width) + (((float) this.textBounds.height()) / 2.0f)) - ((float) this.textBounds.bottom)) - ((float) this.inset)) - 0.0f, textPaint);
            } else {
                // Nothing was saved on this path, so returning skips restore and keeps the save
                // stack balanced.
                return;
            }
            canvas.restore();
        }
    }

    public void onLoadCleared(Drawable drawable) {
        // A null key always passes setBitmap's check, so the bitmap is dropped even when one was
        // shown.
        setBitmap(null, null);
        // Clearing url lets a later loadImage with the same address request it again.
        this.url = null;
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    public int getIntrinsicHeight() {
        return this.height;
    }

    public int getIntrinsicWidth() {
        return this.width;
    }

    /**
     * -3 is PixelFormat.TRANSLUCENT, since the corners outside the circle stay transparent.
     */
    public int getOpacity() {
        return -3;
    }

    public int getHeight() {
        return this.height;
    }

    public int getSegmentCount() {
        return this.segmentCount;
    }

    public int getWidth() {
        return this.width;
    }

    public void onLoadFailed(Drawable drawable) {
        setBitmap(null, null);
        this.url = null;
    }

    public void invalidateSelf() {
        // Redraws are dropped unless startAnimation ran without a later stopAnimation, so loads
        // finishing while detached only update state.
        if (this.attached) {
            super.invalidateSelf();
        }
    }

    public void getSize(com.bumptech.glide.request.target.SizeReadyCallback callback) {
        // Glide decodes to the image area only: the size minus the inset on each side.
        callback.onSizeReady(this.width - (this.inset * 2), this.height - (this.inset * 2));
    }

    public Request getRequest() {
        return this.request;
    }

    public void onLoadStarted(Drawable drawable) {
        setBitmap(null, null);
    }

    public void loadImage(Context context, String url) {
        try {
            // Skips loading into a destroyed AppCompatActivity; isDestroyed needs API 17, so older
            // releases skip only that check.
            if (!(context instanceof AppCompatActivity) || Build.VERSION.SDK_INT < 17 || !((AppCompatActivity) context).isDestroyed()) {
                // A call with the url already requested does nothing.
                if (this.url == null || !this.url.equals(url)) {
                    this.url = url;
                    Glide.with(context).asBitmap().load(url).centerCrop().dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(this);
                }
            }
        } catch (Exception e) {
            // A throwing load is reported without leaving its address marked as requested.
            this.url = null;
            CrashReporter.report(e);
        }
    }

    public void startAnimation() {
        this.attached = true;
        // Restarts a request that exists and is not running, such as one cleared by stopAnimation.
        if (!(getRequest() == null || getRequest().isRunning())) {
            getRequest().begin();
        }
        invalidateSelf();
    }

    public void stopAnimation() {
        // attached goes false first, so any redraw that clearing the request triggers is
        // suppressed.
        this.attached = false;
        if (getRequest() != null) {
            getRequest().clear();
        }
    }

    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
        // The current url is the key, so a second delivery for an address already shown is
        // ignored.
        setBitmap(bitmap, this.url);
    }

    /**
     * Only the label background takes the alpha; ring, image and text paints are unaffected.
     */
    public void setAlpha(int i) {
        this.backgroundPaint.setAlpha(i);
    }

    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // imageRect sits at the origin because draw translates by inset before drawing it.
        this.imageRect.set(0.0f, 0.0f, (float) ((right - left) - (this.inset * 2)), (float) ((bottom - top) - (this.inset * 2)));
        // Uses the intrinsic width on both axes, inset by half the band.
        this.arcRect.set((float) this.arcInset, (float) this.arcInset, (float) (this.width - this.arcInset), (float) (this.width - this.arcInset));
    }

    public void setColorFilter(ColorFilter colorFilter) {
        this.backgroundPaint.setColorFilter(colorFilter);
    }

    public void setBitmap(Bitmap bitmap, String key) {
        // A null key always applies; a non-null key equal to loadedKey is treated as already shown
        // and changes nothing.
        if (key == null || !Utils.equalsNullSafe(key, loadedKey)) {
            this.bitmap = bitmap;
            this.loadedKey = key;
            if (this.bitmap != null) {
                // With a null bitmap the old shader stays on imagePaint, but draw only uses
                // imagePaint while a bitmap is set.
                this.imagePaint.setShader(new BitmapShader(this.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            }
            invalidateSelf();
        }
    }

    public void setLabel(String label, int color) {
        // label must be non-null, since equals is called on it; text bounds are measured only when
        // label or color changes, and no redraw is requested here.
        if (!label.equals(this.label) || color != this.backgroundPaint.getColor()) {
            this.label = label;
            textPaint.getTextBounds(label, 0, label.length(), this.textBounds);
            this.backgroundPaint.setColor(color);
        }
    }

    public void setSegmentCount(int count) {
        this.segmentCount = count;
        // The layout is recomputed before invalidating so draw sees the new angle and gap.
        updateSegmentLayout();
        invalidateSelf();
    }
}
