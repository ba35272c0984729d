/*
 * An image view that can draw its image as a rounded square or a circle. Each new drawable or
 * bitmap is turned into a Bitmap and wrapped in a clamped BitmapShader. A center-crop matrix maps
 * that shader onto the largest square centered inside the padding, and onDraw fills a round rect
 * or a circle with it. With radius 0 it draws as a plain image view. Shader setup waits until init
 * has run and the view has a size, and onSizeChanged redoes it.
 */
package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatImageView;

import app.util.AvatarUtils;

public class RoundedImageView extends AppCompatImageView {

    private Bitmap bitmap;
    private RectF imageBounds;
    private Paint paint;
    /**
     * Set by init. Before that, updateShader only records pendingUpdate, because it can be reached
     * from the superclass constructor before the paint and bounds exist.
     */
    private boolean ready;
    private boolean pendingUpdate;
    private BitmapShader shader;
    private Matrix shaderMatrix;
    private int radius;
    private boolean circular;

    protected RoundedImageView() {
        super(null);
    }

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        imageBounds = new RectF();
        shaderMatrix = new Matrix();
        ready = true;
        if (pendingUpdate) {
            pendingUpdate = false;
            updateShader();
        }
    }

    private RectF computeBounds() {
        int availableWidth  = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        int availableHeight = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();

        // Centered square: for example, a 200x120 view with padding 10 leaves 180x100, so the side
        // is 100 at left 50, top 10.
        int sideLength = Math.min(availableWidth, availableHeight);

        float left = this.getPaddingLeft() + (availableWidth - sideLength) / 2.0F;
        float top = this.getPaddingTop() + (availableHeight - sideLength) / 2.0F;

        return new RectF(left, top, left + sideLength, top + sideLength);
    }

    private void updateBitmap() {
        this.bitmap = AvatarUtils.drawableToBitmap(this.getDrawable());
        this.updateShader();
    }

    private void updateShader() {
        if (!ready) {
            pendingUpdate = true;
            return;
        }

        // With no size yet there is nothing to map; onSizeChanged calls this again once the view
        // is laid out.
        if (getWidth() == 0 && getHeight() == 0)
            return;

        if (bitmap == null) {
            invalidate();
            return;
        }

        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        paint.setAntiAlias(true);
        paint.setShader(shader);

        imageBounds.set(computeBounds());

        updateMatrix();
        invalidate();
    }

    private void updateMatrix() {
        shaderMatrix.set(null);
        float offsetX = 0;
        float offsetY = 0;
        float scale;

        // Center-crop: the side that fills the square sets the scale, and the other side is
        // centered. For example, a 200x100 bitmap in a 100x100 square scales by 1.0 and shifts
        // left by 50.
        if (bitmap.getWidth() * imageBounds.height() > imageBounds.width() * bitmap.getHeight()) {
            scale = imageBounds.height() / (float) bitmap.getHeight();
            offsetX = (imageBounds.width() - (float) bitmap.getWidth() * scale) * 0.5f;
        } else {
            scale = imageBounds.width() / (float) bitmap.getWidth();
            offsetY = (imageBounds.height() - (float) bitmap.getHeight() * scale) * 0.5f;
        }

        shaderMatrix.setScale(scale, scale);
        // The offsets are rounded to whole pixels, then moved to the square's top-left corner.
        shaderMatrix.postTranslate(
            (int)(offsetX + 0.5f) + imageBounds.left,
            (int)(offsetY + 0.5f) + imageBounds.top
        );

        shader.setLocalMatrix(shaderMatrix);
    }

    public int getRadius() {
        return radius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Radius 0 means plain ImageView drawing, even when circular is set.
        if (radius == 0) {
            super.onDraw(canvas);
            return;
        }

        if (bitmap == null)
            return;

        if (circular) {
            // The circle's diameter equals the square's side.
            canvas.drawCircle(imageBounds.centerX(), imageBounds.centerY(), imageBounds.height() / 2f, paint);
        } else {
            canvas.drawRoundRect(imageBounds, radius, radius, paint);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updateShader();
    }

    /**
     * Has an effect only while the radius is nonzero, since onDraw checks the radius first.
     */
    public void setCircular(boolean circular) {
        this.circular = circular;
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap image) {
        super.setImageBitmap(image);
        updateBitmap();
    }

    @Override
    public void setImageDrawable(Drawable image) {
        super.setImageDrawable(image);
        updateBitmap();
    }

    @Keep
    public void setRadius(int radius) {
        // Setting a radius turns circular mode off; call setCircular after this to get a circle.
        this.radius = radius;
        this.circular = false;
        invalidate();
    }
}
