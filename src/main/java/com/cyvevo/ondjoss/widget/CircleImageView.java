/*
 * Shows the view's image cropped to a circle, with an optional fill disc behind it and a border
 * ring on top. Image setters, padding changes and size changes all lead to updateShader.
 * updateShader turns the drawable into a bitmap shader, fits the largest centered square into the
 * padded area, derives the ring and image circles from it and builds a center-crop matrix. onDraw
 * then only paints circles with the prepared paints. The ready and setupPending flags hold this
 * work back until the constructor has run setup().
 */
package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.cyvevo.ondjoss.R;

import app.util.AvatarUtils;

public class CircleImageView extends AppCompatImageView {
    /**
     * Fixed scale type; getScaleType always reports it and setScaleType refuses any other.
     */
    private static final ImageView.ScaleType SCALE_TYPE = ImageView.ScaleType.CENTER_CROP;
    private final RectF drawableRect = new RectF();
    private final RectF borderRect = new RectF();
    private final Matrix shaderMatrix = new Matrix();
    private final Paint imagePaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final Paint fillPaint = new Paint();
    private int borderColor = Color.BLACK;
    private int borderWidth = 0;
    private int fillColor = Color.TRANSPARENT;
    private Bitmap bitmap;
    private BitmapShader shader;
    private int bitmapWidth;
    private int bitmapHeight;
    private float drawableRadius;
    private float borderRadius;
    private ColorFilter colorFilter;
    private boolean ready;
    private boolean setupPending;
    private boolean borderOverlay;
    private boolean disableCircularTransformation;
    private boolean showOnlyBorder;

    public CircleImageView(Context context) {
        super(context);
        this.setup();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // By default there is no border, the border color is black, the border sits outside the
        // image and the fill is transparent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
        this.borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_civ_border_width, 0);
        this.borderColor = a.getColor(R.styleable.CircleImageView_civ_border_color, Color.BLACK);
        this.borderOverlay = a.getBoolean(R.styleable.CircleImageView_civ_border_overlay, false);
        this.fillColor = a.getColor(R.styleable.CircleImageView_civ_fill_color, Color.TRANSPARENT);
        a.recycle();
        this.setup();
    }

    private void applyColorFilter() {
        // The superclass constructor can set an image before this class's field initializers run,
        // so the paint may still be null here.
        if (this.imagePaint != null) {
            this.imagePaint.setColorFilter(this.colorFilter);
        }

    }

    /**
     * Returns the largest square that fits inside the padding, centered in the space left over. A
     * 100 by 60 view with no padding gives a 60 square running from x 20 to 80.
     */
    private RectF calculateDrawableRect() {
        int availableWidth = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        int availableHeight = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
        int sideLength = Math.min(availableWidth, availableHeight);
        float left = (float) this.getPaddingLeft() + ((float) availableWidth - (float) sideLength) / 2.0F;
        float top = (float) this.getPaddingTop() + ((float) availableHeight - (float) sideLength) / 2.0F;
        return new RectF(left, top, left + (float) sideLength, top + (float) sideLength);
    }

    private void setup() {
        // The override in this class only checks the value and never applies it, so the real scale
        // type is set through super.
        super.setScaleType(SCALE_TYPE);
        this.ready = true;

        // Runs an update that arrived before ready was set, such as an image set from the
        // superclass constructor.
        if (setupPending) {
            this.updateShader();
            this.setupPending = false;
        }
    }

    private void initializeBitmap() {
        // With the transformation off, no bitmap is kept and onDraw hands drawing to the
        // superclass.
        if (this.disableCircularTransformation) {
            this.bitmap = null;
        } else {
            this.bitmap = AvatarUtils.getBitmapFromDrawable(this.getDrawable());
        }

        this.updateShader();
    }

    private void updateShader() {
        if (!this.ready) {
            // Called too early; setup() runs the update later.
            this.setupPending = true;
        } else if (this.getWidth() != 0 || this.getHeight() != 0) {
            if (this.bitmap == null) {
                // There is no bitmap to shape, for example when the drawable is null, so the view
                // only redraws and onDraw paints nothing.
                this.invalidate();
            } else {
                this.shader = new BitmapShader(this.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                this.imagePaint.setAntiAlias(true);
                this.imagePaint.setShader(this.shader);
                this.borderPaint.setStyle(Paint.Style.STROKE);
                this.borderPaint.setAntiAlias(true);
                this.borderPaint.setColor(this.borderColor);
                this.borderPaint.setStrokeWidth((float) this.borderWidth);
                this.fillPaint.setStyle(Paint.Style.FILL);
                this.fillPaint.setAntiAlias(true);
                this.fillPaint.setColor(this.fillColor);
                this.bitmapHeight = this.bitmap.getHeight();
                this.bitmapWidth = this.bitmap.getWidth();
                this.borderRect.set(this.calculateDrawableRect());
                // A stroke straddles its path, so the radius is pulled in by half the border width
                // to keep the ring inside the square. A 60 square with a width of 4 gives radius
                // 28, and the stroke covers 26 to 30.
                this.borderRadius = Math.min((this.borderRect.height() - (float) this.borderWidth) / 2.0F, (this.borderRect.width() - (float) this.borderWidth) / 2.0F);
                this.drawableRect.set(this.borderRect);
                // Without overlay, the image shrinks to sit inside the ring. It is inset by one
                // pixel less than the border on each side, so the edges overlap. The same example
                // leaves a 54 square and an image radius of 27.
                if (!this.borderOverlay && this.borderWidth > 0) {
                    this.drawableRect.inset((float) this.borderWidth - 1.0F, (float) this.borderWidth - 1.0F);
                }

                this.drawableRadius = Math.min(this.drawableRect.height() / 2.0F, this.drawableRect.width() / 2.0F);
                this.applyColorFilter();
                this.updateShaderMatrix();
                this.invalidate();
            }
        }
    }

    // Scales the bitmap to cover the drawable rect and centers it (center-crop)
    private void updateShaderMatrix() {
        float dx = 0.0F;
        float dy = 0.0F;
        this.shaderMatrix.set((Matrix) null);
        // Compares aspect ratios by cross-multiplying. A bitmap that is relatively wider than the
        // square is scaled to the square's height and shifted left; otherwise it is scaled to the
        // width and shifted up.
        if ((float) this.bitmapWidth * this.drawableRect.height() > this.drawableRect.width() * (float) this.bitmapHeight) {
            float scale = this.drawableRect.height() / (float) this.bitmapHeight;
            // For example, a 200 by 100 bitmap in a 60 square scales by 0.6 to 120 wide, which
            // gives a dx of -30.
            dx = (this.drawableRect.width() - (float) this.bitmapWidth * scale) * 0.5F;
            this.shaderMatrix.setScale(scale, scale);
        } else {
            float scale = this.drawableRect.width() / (float) this.bitmapWidth;
            dy = (this.drawableRect.height() - (float) this.bitmapHeight * scale) * 0.5F;
            this.shaderMatrix.setScale(scale, scale);
        }

        // Each offset is made whole by adding 0.5 and truncating, so -30 becomes -29. The result
        // is then moved to the square's corner.
        this.shaderMatrix.postTranslate((float) ((int) (dx + 0.5F)) + this.drawableRect.left, (float) ((int) (dy + 0.5F)) + this.drawableRect.top);
        this.shader.setLocalMatrix(this.shaderMatrix);
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public int getBorderColor() {
        return this.borderColor;
    }

    public int getBorderWidth() {
        return this.borderWidth;
    }

    @Override
    public ColorFilter getColorFilter() {
        return this.colorFilter;
    }

    public float getDrawableRadius() {
        return this.drawableRadius;
    }

    @Deprecated
    public int getFillColor() {
        return this.fillColor;
    }

    @Override
    public ImageView.ScaleType getScaleType() {
        return SCALE_TYPE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws the fill, then the image, then the border, so the ring lies over the image's edge.
        if (this.disableCircularTransformation) {
            super.onDraw(canvas);
        } else if (this.bitmap == null) {
        } else {
            if (this.fillColor != Color.TRANSPARENT) {
                canvas.drawCircle(this.drawableRect.centerX(), this.drawableRect.centerY(), this.drawableRadius, this.fillPaint);
            }
            if (!this.showOnlyBorder) {
                canvas.drawCircle(this.drawableRect.centerX(), this.drawableRect.centerY(), this.drawableRadius, this.imagePaint);
            }
            if (this.borderWidth > 0) {
                canvas.drawCircle(this.borderRect.centerX(), this.borderRect.centerY(), this.borderRadius, this.borderPaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // The circles depend on the view size, so everything is recomputed.
        this.updateShader();
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        // Only true is refused; false is accepted and ignored.
        if (adjustViewBounds) {
            throw new IllegalArgumentException("adjustViewBounds not supported.");
        }
    }

    public void setBorderColor(int borderColor) {
        // A color change moves no shape, so only the paint is updated before the redraw.
        if (borderColor != this.borderColor) {
            this.borderColor = borderColor;
            this.borderPaint.setColor(this.borderColor);
            this.invalidate();
        }
    }

    @Deprecated
    public void setBorderColorResource(int borderColorRes) {
        this.setBorderColor(this.getContext().getResources().getColor(borderColorRes));
    }

    public void setBorderOverlay(boolean borderOverlay) {
        if (borderOverlay != this.borderOverlay) {
            this.borderOverlay = borderOverlay;
            // Overlay and width both change the image circle, so the full update runs.
            this.updateShader();
        }
    }

    public void setBorderWidth(int borderWidth) {
        if (borderWidth != this.borderWidth) {
            this.borderWidth = borderWidth;
            this.updateShader();
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Filters are compared by reference, so an equal but distinct filter object is still
        // applied.
        if (cf != this.colorFilter) {
            this.colorFilter = cf;
            this.applyColorFilter();
            this.invalidate();
        }
    }

    public void setDisableCircularTransformation(boolean disableCircularTransformation) {
        if (this.disableCircularTransformation != disableCircularTransformation) {
            this.disableCircularTransformation = disableCircularTransformation;
            // Toggling rebuilds or drops the bitmap at once.
            this.initializeBitmap();
        }

    }

    @Deprecated
    public void setFillColorResource(int fillColorRes) {
        int newColor = this.getContext().getResources().getColor(fillColorRes);
        if (newColor != this.fillColor) {
            // Takes effect on the next draw; onDraw skips the fill disc while it is transparent.
            this.fillColor = newColor;
            this.fillPaint.setColor(this.fillColor);
            this.invalidate();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Each image setter lets the superclass store the image first, then converts it into the
        // bitmap drawn here.
        this.initializeBitmap();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        this.initializeBitmap();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        this.initializeBitmap();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        this.initializeBitmap();
    }

    @Override
    public void setPadding(int p0, int p1, int p2, int p3) {
        super.setPadding(p0, p1, p2, p3);
        // Padding shrinks the available square, so the circles are recomputed.
        this.updateShader();
    }

    @Override
    public void setPaddingRelative(int p0, int p1, int p2, int p3) {
        super.setPaddingRelative(p0, p1, p2, p3);
        this.updateShader();
    }

    @Override
    public void setScaleType(ImageView.ScaleType scaleType) {
        // Passing CENTER_CROP does nothing; any other value throws.
        if (scaleType != SCALE_TYPE) {
            throw new IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType));
        }
    }

    public void setShowOnlyBorder(boolean showOnlyBorder) {
        // Hides only the image; the fill and border still draw.
        this.showOnlyBorder = showOnlyBorder;
        this.invalidate();
    }
}
