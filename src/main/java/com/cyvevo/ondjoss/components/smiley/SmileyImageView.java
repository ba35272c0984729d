package com.cyvevo.ondjoss.components.smiley;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.cyvevo.ondjoss.components.smiley.listeners.SmileyClickListener;
import com.cyvevo.ondjoss.components.smiley.listeners.SmileyLongClickListener;

import java.lang.ref.WeakReference;

/**
 * Image view which displays a {@link Smiley} within
 * its view.
 */
public class SmileyImageView extends androidx.appcompat.widget.n {

    /**
     * Notified when the smiley is long-clicked
     */
    private SmileyLongClickListener longClickListener;

    /**
     * Notified when the smiley is clicked
     */
    private SmileyClickListener clickListener;

    /**
     * If the long-click option should be enabled
     */
    private boolean longClickEnabled;

    /**
     * The current path for creating the triangle showing this icon can be long clicked
     */
    private Path trianglePath = new Path();

    /**
     * The top point of the long click triangle
     */
    private Point topPoint = new Point();

    /**
     * The side point of the long click triangle
     */
    private Point sidePoint = new Point();

    /**
     * The corner point of the long click triangle
     */
    private Point cornerPoint = new Point();

    /**
     * Paints the triangle
     */
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Running drawable loading task
     */
    private ImageLoadTask loadTask;

    /**
     * The smiley displayed by this view
     */
    private Smiley smiley;

    /**
     * Called when the smiley is clicked
     * @param v
     */
    private void dispatchClick(View v) {
        if (clickListener != null) {
            clickListener.onSmileyClick(this, smiley);
        }
    }

    /**
     * Called when the smiley is long-clicked
     * @param v
     */
    private boolean dispatchLongClick(View v) {
        // Returns true even without a listener, which consumes the long press so the click
        // listener does not also fire.
        if (longClickListener != null) {
            longClickListener.onSmileyLongClick(this, smiley);
        }
        return true;
    }

    /**
     * Constructor
     * @param context
     * @param attributes
     */
    public SmileyImageView(Context context, AttributeSet attributes) {
        super(context, attributes);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.LTGRAY);
    }

    /**
     * Displays the image on the image view
     * @param smiley
     */
    public void showSmiley(final Smiley smiley) {
        // The smiley must not be null. Unlike setSmiley, this loads the drawable on the calling
        // thread and leaves the listeners and the long-click triangle as they were.
        if (smiley.equals(this.smiley)) {
            return;
        }
        this.smiley = smiley;
        setImageDrawable(smiley.loadDrawable());
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stop any outstanding load
        if (loadTask != null) {
            // After cancel, AsyncTask skips onPostExecute, so a detached view never receives the
            // drawable.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The triangle is drawn after super so it sits on top of the image, and only when a long
        // press is possible.
        if (!longClickEnabled || getDrawable() == null) {
            return;
        }

        canvas.drawPath(trianglePath, fillPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Forces a square: the height always equals the measured width, whatever the height spec
        // asks for.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // Create the long-click triangle as a path
        topPoint.x = width;
        // The triangle sits in the bottom-right corner with legs of about a sixth of the side.
        // Integer division rounds first: a side of 100 gives 100/6*5 = 80, so the legs are 20 px.
        topPoint.y = (height / 6) * 5;
        cornerPoint.x = width;
        cornerPoint.y = height;
        sidePoint.x = (width / 6) * 5;
        sidePoint.y = height;

        // clear path and draw path
        trianglePath.rewind();
        trianglePath.moveTo(topPoint.x, topPoint.y);
        trianglePath.lineTo(cornerPoint.x, cornerPoint.y);
        trianglePath.lineTo(sidePoint.x, sidePoint.y);
        trianglePath.close();
    }

    /**
     * Sets the listener to be notified on a smiley click
     * @param listener
     */
    public void setOnSmileyClickListener(SmileyClickListener listener) {
        clickListener = listener;
    }

    /**
     * Sets the listener to be notified on a smiley long-click
     * @param listener
     */
    public void setOnSmileyLongClickListener(SmileyLongClickListener listener) {
        longClickListener = listener;
    }

    /**
     * Sets up a new smiley for the image view
     * @param smiley
     */
    public void setSmiley(final Smiley smiley) {
        // Setting an equal smiley returns early, so it neither resets the listeners nor starts
        // another load.
        if (smiley.equals(this.smiley)) {
            return;
        }

        this.smiley = smiley;
        longClickEnabled = smiley.getMetadata().isLongPressEnabled();
        // The click listener is set for every smiley. The long-click listener is removed when the
        // metadata disables long press.
        setOnClickListener((v) -> dispatchClick(v));
        if (longClickEnabled) {
            setLongClickable(true);
            setOnLongClickListener((v) -> dispatchLongClick(v));
        } else {
            setLongClickable(false);
            setOnLongClickListener(null);
        }

        // The previous image stays visible until the task posts the new drawable.
        loadTask = new ImageLoadTask(this);
        loadTask.execute(smiley);
    }

    /**
     * Task for loading drawables
     */
    static class ImageLoadTask extends AsyncTask<Smiley, Void, Drawable> {

        /**
         * Weak reference to the image view to decrease chance of memory leak
         */
        private final WeakReference<ImageView> imageRef;

        /**
         * ImageLoadTask constructor
         * @param view
         */
        ImageLoadTask(ImageView view) {
            // The task is static and holds the view only weakly, so a pending load does not keep a
            // discarded view alive.
            imageRef = new WeakReference<>(view);
        }

        /**
         * Loads the smiley's drawable
         * @param params
         * @return
         */
        @Override
        protected Drawable doInBackground(Smiley... params) {
            // Only params[0] is loaded, and the load is skipped if the view is gone or the task
            // was cancelled.
            return (imageRef.get() == null || isCancelled()) ? null : params[0].loadDrawable();
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            if (drawable == null || isCancelled()) {
                return;
            }

            ImageView view = imageRef.get();
            if (view == null) {
                return;
            }

            // Set drawable on image view
            view.setImageDrawable(drawable);
        }
    }
}
