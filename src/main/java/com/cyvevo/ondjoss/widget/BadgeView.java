/*
 * A View that hosts one square BadgeDrawable sized in the constructor and forwards its setters to
 * it. Each setter calls postInvalidate itself because the drawable's own invalidateSelf does
 * nothing until its start is called, and this view never calls it.
 */
package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;

import app.util.AvatarUtils;

public class BadgeView extends View {
  private BadgeDrawable badge;

  public BadgeView(Context context, int sizeAndRadius) {
    super(context);
    this.badge = new BadgeDrawable(sizeAndRadius, sizeAndRadius);
    // Together with verifyDrawable, this lets the drawable's invalidations reach this view.
    this.badge.setCallback(this);
  }

  public void setImage (Drawable image, String imageKey) {
    this.badge.setImage(AvatarUtils.toBitmap(image), imageKey);
    postInvalidate();
  }

  public void setText (CharSequence text, int backgroundColor) {
    this.badge.setText(text, backgroundColor);
    postInvalidate();
  }

  @Override
  public boolean hasOverlappingRendering() {
    // With no overlapping content, view alpha can be applied while drawing, without an offscreen
    // layer.
    return false;
  }

  @Override
  protected void onDraw (Canvas c) {
    badge.draw(c);
  }

  @Override
  protected void onSizeChanged (int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Tracking the view size also rebuilds the drawable's frame and dot radius.
    badge.setBounds(0, 0, w, h);
  }

  public void setBadgeColor (int color) {
    badge.setBadgeColor(color);
    postInvalidate();
  }

  public void setPlaceHolder(Drawable placeHolder) {
    this.badge.setPlaceholder(placeHolder);
    postInvalidate();
  }

  @Override
  protected boolean verifyDrawable(@NonNull Drawable who) {
    return super.verifyDrawable(who) || who == badge;
  }
}
