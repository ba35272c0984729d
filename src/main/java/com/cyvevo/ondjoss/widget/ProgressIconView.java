/*
 * View that hosts a CircleAvatarDrawable delegate and forwards to it. Progress, image and icon
 * flags go straight through, window attach and detach start and stop it, size changes and the icon
 * size feed its layout, and onDraw draws it.
 */
package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class ProgressIconView extends View {
    private final CircleAvatarDrawable delegate = new CircleAvatarDrawable(this, true);
    private int iconSize;

    public ProgressIconView(Context context) {
        this(context, null);
    }

    public ProgressIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isProgressComplete() {
        return delegate.isShowIcon();
    }

    public void setProgress(float progress, boolean animated) {
        delegate.setProgress(progress, animated);
    }

    public Drawable getDrawable() {
        return delegate.getImage();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with stop() in onDetachedFromWindow, so the delegate is started only while the
        // view is attached.
        delegate.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        delegate.stop();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        delegate.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The icon size is also applied from setIconSize.
        delegate.layout(0, 0, w, h, iconSize);
    }

    public void setDrawable(Drawable drawable) {
        delegate.setImage(drawable, false);
    }

    public void setIconSize(int size) {
        // onSizeChanged runs only when the size actually changes, so a new icon size is applied
        // to the delegate here as well.
        iconSize = size;
        // Before the first layout, width and height are 0, so the delegate layout waits for
        // onSizeChanged, which reads the stored iconSize.
        if (getWidth() > 0 && getHeight() > 0) {
            delegate.layout(0, 0, getWidth(), getHeight(), iconSize);
            invalidate();
        }
        // Requested even when the view size does not change, so the parent measures again.
        requestLayout();
    }

    public void setShowCancelIcon(boolean show) {
        delegate.setInitialsVisible(show);
    }

    public void setShowProgress(boolean show) {
        delegate.setShowIcon(show);
        // This setter invalidates directly; the other forwarding setters do not.
        invalidate();
    }
}
