/*
 * Forwards lifecycle, size and drawing to one CircleAvatarDrawable bound to this view. Attaching
 * to a window starts it and detaching stops it. Each size change or icon size change lays it out
 * again over the full bounds of the view.
 */
package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thin view that hands drawing, progress and the icon to a CircleAvatarDrawable.
 */
public class RadialView extends View {

  private final CircleAvatarDrawable controller = new CircleAvatarDrawable(this, true);
  private int iconSize;

  public RadialView(Context context) {
    this(context, null);
  }

  public RadialView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public boolean isProgressShown() {
    // Reports the controller's show-icon flag, the same flag that setShowProgress sets.
    return controller.isShowIcon();
  }
  
  public void setProgress(float progress, boolean shouldDrawBackgroundRing) {
    controller.setProgress(progress, shouldDrawBackgroundRing);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    controller.start();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    controller.stop();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    controller.draw(canvas);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // The controller receives iconSize through this call and through setIconSize.
    controller.layout(0, 0, w, h, iconSize);
  }

  public void setDrawable(Drawable drawable) {
    controller.setImage(drawable, false);
  }

  public void setIconSize(int iconSize) {
    this.iconSize = iconSize;
    // Lays the controller out again with the current size so the new icon size applies at once.
    // Before the first layout, getWidth and getHeight are 0.
    controller.layout(0, 0, getWidth(), getHeight(), iconSize);
    requestLayout();
    invalidate();
  }

  public void setShowProgress(boolean shouldShowProgress) {
    controller.setShowIcon(shouldShowProgress);
    invalidate();
  }
}
