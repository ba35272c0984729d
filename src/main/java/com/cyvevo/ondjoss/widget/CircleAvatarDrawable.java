/*
 * Draws a circular avatar into a host view's canvas. This is either a Glide-loaded image with a
 * translucent black circle over it, or a filled circle in circleColor, topped by either the
 * ProgressRingDrawable overlay or a centered icon image. layout must run before drawing: it sets
 * the full bounds for the circle and the loaded image, and a size-by-size square centered in them
 * for the icon. The Glide callbacks store the result and call refresh, which invalidates the view
 * only while the overlay is pressed, so start must run for updates to appear. Both paints are
 * static and shared by every instance.
 */
package com.cyvevo.ondjoss.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import com.bumptech.glide.request.Request;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.SizeReadyCallback;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;

import com.bumptech.glide.request.transition.Transition;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.util.ColorUtils;
import app.util.ThemeColors;
import app.util.Utils;

/**
 * Circle avatar: a loaded image or a translucent colored circle,
 * with an icon or a progress overlay on top.
 */
public class CircleAvatarDrawable implements Target<Drawable> {
  private static Paint circlePaint;
  private static Paint shadowPaint;

  private final Rect bounds = new Rect();
  private final ProgressRingDrawable overlay;
  private final View view;
  private Drawable image;
  private Drawable loadedImage;
  private int top;
  private int left;
  private int size;
  private int circleColor;
  private boolean showIcon;
  private boolean pressed;
  private Request request;

  public CircleAvatarDrawable(View view, boolean showCancelIcon) {
    if (circlePaint == null) {
      circlePaint = new Paint(ThemeColors.shadowPaint);
      shadowPaint = new Paint(circlePaint);
      // The shadow copies the base paint and only swaps in black at alpha 50.
      shadowPaint.setColor(ColorUtils.withAlpha(Color.BLACK, 50));
    }
    this.view = view;
    this.overlay = new ProgressRingDrawable(view);
    this.overlay.setShowCancelIcon(showCancelIcon);
    circleColor = ColorUtils.withAlpha(Color.BLACK, 180);
  }

  private void layoutDrawable (Drawable drawable, boolean smallerIcon) {
    if (smallerIcon) {
      // Icon case: a size-by-size square centered in the bounds. Otherwise the drawable fills the
      // bounds.
      drawable.setBounds(left, top, left + size, top + size);
    } else {
      drawable.setBounds(bounds);
    }
  }

  public void layout (int left, int top, int right, int bottom, int size) {
    this.size = size;
    final float halfSize = size / 2f;
    final float centerX = left + (right - left) / 2f;
    final float centerY = top + (bottom - top) / 2f;
    this.left = (int) (centerX - halfSize);
    // Example: with bounds (0,0,100,80) and size 40, the center is (50,40), so the icon square is
    // (30,20,70,60).
    this.top = (int) (centerY - halfSize);
    this.bounds.set(left, top, right, bottom);
    overlay.layout(left, top, right, bottom, size);
    if (image != null) {
      layoutDrawable(image, true);
    }
    if (loadedImage != null) {
      layoutDrawable(loadedImage, false);
    }
  }

  public void setInitialsVisible(boolean isVisible) {
    overlay.setShowCancelIcon(isVisible);
  }

  public void setShowIcon(boolean showIcon) {
    this.showIcon = showIcon;
  }

  public float getTop () {
    return bounds.top;
  }

  @Override
  public void onStart() {

  }

  @Override
  public void removeCallback(SizeReadyCallback cb) {

  }

  @Override
  public void onStop() {

  }

  @Override
  public void onDestroy() {

  }

  public void draw (Canvas canvas) {
    if (loadedImage != null) {
      loadedImage.draw(canvas);
      // The black alpha-50 circle over the image dims it.
      canvas.drawCircle(bounds.left + bounds.width() / 2f, bounds.top + bounds.height() / 2f, bounds.width() / 2f, shadowPaint);
    } else {
      int color = circleColor;
      if (pressed) {
        color = ColorUtils.withAlpha(circleColor, 180);
      }
      // The shared paint is recolored on every draw, so one instance's color does not carry over
      // to another.
      circlePaint.setColor(color);
      canvas.drawCircle(bounds.left + bounds.width() / 2f, bounds.top + bounds.height() / 2f, bounds.width() / 2f, circlePaint);
    }
    // The overlay and the icon image are exclusive, and showIcon picks the overlay.
    if (showIcon) {
      overlay.draw(canvas);
    } else if (image != null) {
      image.draw(canvas);
    }
  }

  @Override
  public void onLoadFailed(Drawable errorDrawable) {
    loadedImage = errorDrawable;
    refresh();
  }

  @Override
  public void setRequest(Request request) {
    this.request = request;
  }

  public Drawable getImage() {
    return image;
  }

  @Override
  public void onLoadStarted(Drawable placeholderDrawable) {
    loadedImage = placeholderDrawable;
    refresh();
  }

  @Override
  public void getSize(SizeReadyCallback cb) {
    int size = bounds.width();
    // Before layout the bounds are empty, so Glide is asked for a 44dp square instead.
    if (size <= 0) size = Utils.dpToPxRounded(44f);
    cb.onSizeReady(size, size);
  }

  @Override
  public Request getRequest() {
    return request;
  }

  @Override
  public void onLoadCleared(Drawable resource) {
    loadedImage = resource;
    refresh();
  }

  public String getInitials () {
    return overlay.getPercentText();
  }

  public void refresh() {
    // Invalidates only the avatar's rectangle, and only while the overlay reports pressed.
    if (overlay.isPressed()) {
      view.invalidate(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }
  }

  public boolean isShowIcon () {
    return showIcon;
  }

  public float getLeft () {
    return bounds.left;
  }

  public void loadImage (byte[] bytes) {
    // Glide rejects loads for a destroyed activity, so those are skipped.
    if (view.getContext() instanceof AppCompatActivity && Build.VERSION.SDK_INT >= 17 && ((AppCompatActivity) view.getContext()).isDestroyed()) {
      return;
    }

    // Circle-cropped, and the transformed result is cached on disk.
    Glide.with(view).load(bytes).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.RESOURCE).transform(new CircleCrop()).into(this);
  }

  public void start() {
    // Pressing comes before refresh, because refresh only invalidates while the overlay is
    // pressed.
    overlay.press();
    if (getRequest() != null && !getRequest().isRunning()) {
      getRequest().begin();
    }
    refresh();
  }

  public void stop() {
    overlay.release();
    if (getRequest() != null) {
      getRequest().clear();
    }
  }

  @Override
  public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
    loadedImage = resource;
    // Unlike the placeholder or error drawable, the loaded result is given the full bounds here.
    layoutDrawable(resource, false);
    refresh();
  }

  public void setBackgroundColor (int color) {
    circleColor = color;
  }

  public void setImage (Drawable drawable, boolean forced) {
    image = drawable;
    if (drawable != null) {
      layoutDrawable(drawable, true);
      // A forced image is stored and laid out without requesting a redraw.
      if (!forced) {
        refresh();
      }
    }
  }

  public void setPressed(boolean pressed) {
    this.pressed = pressed;
  }

  public void setProgress(float progress, boolean immediately) {
    overlay.setProgress(progress, immediately);
  }
}
