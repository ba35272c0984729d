package app.crop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import app.util.Utils;

/**
 * Crop and rotate tool of the media viewer. The picture is fitted inside the view, turned in
 * steps of 90 degrees and mirrored on request; the crop frame is kept as fractions of the turned
 * picture and dragged by its corners, or moved by its inside.
 */
public class CropView extends View {

    public interface Delegate {
        void onFlipChanged(boolean flipped);

        /** unchanged is true while nothing differs from the picture as given. */
        void onChange(boolean unchanged);
    }

    private static final float MIN_FRACTION = 0.1F;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final RectF imageRect = new RectF();
    private final RectF frameRect = new RectF();
    /** Crop frame as fractions of the turned picture: left, top, right, bottom. */
    private final RectF crop = new RectF(0, 0, 1, 1);
    private final Matrix matrix = new Matrix();

    private Delegate delegate;
    private Bitmap bitmap;
    private int rotation;
    private boolean flipped;
    private boolean aspectLocked;
    private float aspectRatio;
    private int dragMode;
    private float lastX, lastY;

    public CropView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        shadePaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(Utils.dpToPxRounded(2));
        gridPaint.setColor(0x66ffffff);
        gridPaint.setStrokeWidth(1);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * A null bitmap keeps the one given before. rotation is in degrees; with keepCrop the frame
     * stays where it was.
     */
    public void setBitmap(Bitmap bitmap, int rotation, boolean flipped, boolean keepCrop) {
        if (bitmap != null) {
            this.bitmap = bitmap;
        }
        this.rotation = ((rotation % 360) + 360) % 360;
        this.flipped = flipped;
        if (!keepCrop) {
            crop.set(0, 0, 1, 1);
        }
        notifyChange();
        invalidate();
    }

    /** Starts a session with the whole picture and no lock. */
    public void prepare() {
        aspectLocked = false;
        aspectRatio = 0;
        crop.set(0, 0, 1, 1);
        invalidate();
    }

    public void show() {
        setVisibility(VISIBLE);
        invalidate();
    }

    public void lockAspectRatio() {
        aspectLocked = true;
    }

    /** Width over height of the frame on screen, e.g. 1 for a square centred on the picture. */
    public void setAspectRatio(float ratio) {
        aspectRatio = ratio;
        if (bitmap == null || ratio <= 0) {
            return;
        }
        float width = turnedWidth();
        float height = turnedHeight();
        float frameW = Math.min(width, height * ratio);
        float frameH = frameW / ratio;
        float fw = frameW / width;
        float fh = frameH / height;
        crop.set((1 - fw) / 2, (1 - fh) / 2, (1 + fw) / 2, (1 + fh) / 2);
        notifyChange();
        invalidate();
    }

    public void rotate() {
        rotation = (rotation + 270) % 360;
        // The frame turns with the picture: a quarter turn left, or right when mirrored.
        if (flipped) {
            crop.set(1 - crop.bottom, crop.left, 1 - crop.top, crop.right);
        } else {
            crop.set(crop.top, 1 - crop.right, crop.bottom, 1 - crop.left);
        }
        notifyChange();
        invalidate();
    }

    public void flip() {
        flipped = !flipped;
        crop.set(1 - crop.right, crop.top, 1 - crop.left, crop.bottom);
        if (delegate != null) {
            delegate.onFlipChanged(flipped);
        }
        notifyChange();
        invalidate();
    }

    public void reset() {
        rotation = 0;
        boolean wasFlipped = flipped;
        flipped = false;
        if (aspectLocked && aspectRatio > 0) {
            setAspectRatio(aspectRatio);
        } else {
            crop.set(0, 0, 1, 1);
        }
        if (wasFlipped && delegate != null) {
            delegate.onFlipChanged(false);
        }
        notifyChange();
        invalidate();
    }

    public boolean canApply() {
        return bitmap != null;
    }

    /** The applied picture becomes the one given, with nothing left to undo. */
    public void onApplied() {
        bitmap = null;
        rotation = 0;
        flipped = false;
        crop.set(0, 0, 1, 1);
        if (delegate != null) {
            delegate.onFlipChanged(false);
        }
        notifyChange();
    }

    /** The picture turned, mirrored and cut to the frame, or null without a picture. */
    public Bitmap getBitmap() {
        if (bitmap == null) {
            return null;
        }
        Matrix transform = new Matrix();
        transform.postRotate(rotation);
        if (flipped) {
            transform.postScale(-1, 1);
        }
        Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), transform, true);
        int left = Math.round(crop.left * turned.getWidth());
        int top = Math.round(crop.top * turned.getHeight());
        int width = Math.max(1, Math.min(turned.getWidth() - left, Math.round(crop.width() * turned.getWidth())));
        int height = Math.max(1, Math.min(turned.getHeight() - top, Math.round(crop.height() * turned.getHeight())));
        return Bitmap.createBitmap(turned, left, top, width, height);
    }

    private boolean isUnchanged() {
        return rotation == 0 && !flipped && crop.left <= 0 && crop.top <= 0 && crop.right >= 1 && crop.bottom >= 1;
    }

    private void notifyChange() {
        if (delegate != null) {
            delegate.onChange(isUnchanged());
        }
    }

    private float turnedWidth() {
        return rotation % 180 == 0 ? bitmap.getWidth() : bitmap.getHeight();
    }

    private float turnedHeight() {
        return rotation % 180 == 0 ? bitmap.getHeight() : bitmap.getWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        float pad = Utils.dpToPxRounded(16);
        float availW = getWidth() - pad * 2;
        float availH = getHeight() - pad * 2;
        float scale = Math.min(availW / turnedWidth(), availH / turnedHeight());
        float w = turnedWidth() * scale;
        float h = turnedHeight() * scale;
        imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);

        matrix.reset();
        matrix.postTranslate(-bitmap.getWidth() / 2F, -bitmap.getHeight() / 2F);
        matrix.postRotate(rotation);
        matrix.postScale(flipped ? -scale : scale, scale);
        matrix.postTranslate(imageRect.centerX(), imageRect.centerY());
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);

        frameRect.set(imageRect.left + crop.left * w, imageRect.top + crop.top * h,
                imageRect.left + crop.right * w, imageRect.top + crop.bottom * h);
        canvas.drawRect(0, 0, getWidth(), frameRect.top, shadePaint);
        canvas.drawRect(0, frameRect.bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom, shadePaint);
        canvas.drawRect(frameRect.right, frameRect.top, getWidth(), frameRect.bottom, shadePaint);
        for (int i = 1; i < 3; i++) {
            float x = frameRect.left + frameRect.width() * i / 3;
            float y = frameRect.top + frameRect.height() * i / 3;
            canvas.drawLine(x, frameRect.top, x, frameRect.bottom, gridPaint);
            canvas.drawLine(frameRect.left, y, frameRect.right, y, gridPaint);
        }
        canvas.drawRect(frameRect, framePaint);
    }

    /**
     * Drag modes: 1-4 the corners (left-top, right-top, left-bottom, right-bottom), 5 the whole
     * frame. A locked ratio lets only the whole frame move.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || imageRect.isEmpty()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float touch = Utils.dpToPxRounded(32);
                dragMode = 0;
                if (!aspectLocked) {
                    boolean nearLeft = Math.abs(x - frameRect.left) < touch;
                    boolean nearRight = Math.abs(x - frameRect.right) < touch;
                    boolean nearTop = Math.abs(y - frameRect.top) < touch;
                    boolean nearBottom = Math.abs(y - frameRect.bottom) < touch;
                    if (nearLeft && nearTop) dragMode = 1;
                    else if (nearRight && nearTop) dragMode = 2;
                    else if (nearLeft && nearBottom) dragMode = 3;
                    else if (nearRight && nearBottom) dragMode = 4;
                }
                if (dragMode == 0 && frameRect.contains(x, y)) {
                    dragMode = 5;
                }
                lastX = x;
                lastY = y;
                return dragMode != 0;
            case MotionEvent.ACTION_MOVE:
                float dx = (x - lastX) / imageRect.width();
                float dy = (y - lastY) / imageRect.height();
                lastX = x;
                lastY = y;
                moveFrame(dx, dy);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragMode != 0) {
                    dragMode = 0;
                    notifyChange();
                }
                return true;
            default:
                return true;
        }
    }

    private void moveFrame(float dx, float dy) {
        if (dragMode == 5) {
            dx = Math.max(-crop.left, Math.min(1 - crop.right, dx));
            dy = Math.max(-crop.top, Math.min(1 - crop.bottom, dy));
            crop.offset(dx, dy);
            return;
        }
        if (dragMode == 1 || dragMode == 3) {
            crop.left = Math.max(0, Math.min(crop.right - MIN_FRACTION, crop.left + dx));
        } else {
            crop.right = Math.min(1, Math.max(crop.left + MIN_FRACTION, crop.right + dx));
        }
        if (dragMode == 1 || dragMode == 2) {
            crop.top = Math.max(0, Math.min(crop.bottom - MIN_FRACTION, crop.top + dy));
        } else {
            crop.bottom = Math.min(1, Math.max(crop.top + MIN_FRACTION, crop.bottom + dy));
        }
    }
}
