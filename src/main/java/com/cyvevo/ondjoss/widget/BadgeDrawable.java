/*
 * Draws a round badge inside its bounds: a loaded bitmap filling a rounded frame, otherwise a
 * letter on a colored background, otherwise a placeholder, plus an optional bordered dot. It is
 * also a Glide bitmap target: loadImage starts a request into itself, and the Glide callbacks feed
 * setImage. start and stop toggle the attached flag, which gates invalidateSelf, and they also
 * resume or clear the request. frame and ringRadius are set only in setBounds, so bounds must be
 * set before anything useful is drawn. The text paint is static and shared by every instance.
 */
package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import com.cyvevo.ondjoss.components.CrashReporter;

import com.bumptech.glide.request.Request;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.SizeReadyCallback;

import com.bumptech.glide.request.transition.Transition;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.session.ChatManager;
import app.util.Fonts;
import app.util.ThemeColors;
import app.util.Utils;

/**
 * A round badge that shows an image or a single letter, with an optional colored dot.
 */
public class BadgeDrawable extends Drawable implements Target<Bitmap> {
  /**
   * Created by the first constructor call; later instances reuse it.
   */
  private static TextPaint badgeTextPaint;
  private final RectF frame = new RectF();
  private final Rect textBounds = new Rect();
  private final Paint backgroundPaint;
  private final Paint imagePaint;
  private final int width;
  private final int height;
  @Nullable
  private String text;
  @Nullable
  private Bitmap bitmap;
  @Nullable
  private Paint ringPaint;
  @Nullable
  private String imageKey;
  private int cornerRadius;
  private float ringRadius;
  private final int ringInset = Utils.dpToPxRounded(1.5f);
  private boolean attached;
  private Request request;
  private Drawable placeholder;

  private String loadedUrl;

  public BadgeDrawable(int width, int height) {
    this.width = width;
    this.height = height;
    if (badgeTextPaint == null) {
      badgeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {
        {
          setColor(Color.WHITE);
          setTextSize(Utils.dpToPxRounded(22f));
          setTypeface(Fonts.getBadgeTypeface());
        }
      };
    }
    backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Half of the larger side, so a square badge becomes a circle, e.g. 48 gives a radius of 24.
    cornerRadius = Math.max(width, height) / 2;
  }

  public static String toImageUrl(String chatPhotoUrl, int chatId) {
    if (Utils.isBlank(chatPhotoUrl)) {
      return null;
    }
    final String lowerPhotoUrl = chatPhotoUrl.toLowerCase();
    // Absolute http or https URLs, matched case-insensitively, pass through unchanged; other
    // values are resolved through ChatManager with the chat id; blank input gives null.
    return (lowerPhotoUrl.startsWith("http://") || lowerPhotoUrl.startsWith("https://")) ? chatPhotoUrl : ChatManager.getInstance().getImageUrl(chatId, chatPhotoUrl);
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

  @Override
  public void draw(Canvas canvas) {
    if (!isVisible()) return;
    final Rect rect = getBounds();
    final int rectCenter = rect.width() / 2;
    if (bitmap != null) {
      canvas.save();
      // frame starts at 0,0, so the canvas is shifted to the bounds origin.
      canvas.translate(rect.left, rect.top);
      canvas.drawRoundRect(frame, cornerRadius, cornerRadius, imagePaint);
      canvas.restore();
    } else if (Utils.isBlank(text)) {
      if (placeholder != null) {
        placeholder.setBounds(rect);
        placeholder.draw(canvas);
      }
    } else {
      canvas.save();
      canvas.translate(rect.left, rect.top);
      canvas.drawRoundRect(frame, cornerRadius, cornerRadius, backgroundPaint);
      // Subtracting textBounds.left and bottom centers the glyph box itself rather than the text
      // origin. rectCenter comes from the width and is used for both axes, so the letter is
      // centered only in a square badge.
      canvas.drawText(text, rectCenter - textBounds.width() / 2f - textBounds.left, rectCenter + textBounds.height() / 2f - textBounds.bottom, badgeTextPaint);
      canvas.restore();
    }
    if (ringPaint != null) {
      canvas.save();
      canvas.translate(rect.left, rect.top);
      float deg70 = 70f;
      // Math.cos and Math.sin take radians, so 70 is used as radians. For a 48-wide badge
      // (rectCenter 24) this gives x ≈ 24·0.633+24 ≈ 39.2 and y ≈ 24+24·0.774 ≈ 42.6, which is
      // toward the lower right.
      final float x = (float) Math.abs(rectCenter * Math.cos(deg70) + rectCenter);
      final float y = (float) Math.abs(rectCenter + rectCenter * Math.sin(deg70));
      final int color = ringPaint.getColor();
      // The outer circle is drawn in the header color, then the inner circle is drawn 1.5dp
      // smaller in the badge color, which leaves a border ring. The color is restored between the
      // two so that ringPaint keeps the badge color.
      ringPaint.setColor(ThemeColors.getThemeColor(ThemeColors.colorKeyHeader));
      canvas.drawCircle(x, y, ringRadius, ringPaint);
      ringPaint.setColor(color);
      canvas.drawCircle(x, y, ringRadius - ringInset, ringPaint);
      canvas.restore();
    }
  }

  public Bitmap toBitmap() {
    // Uses the constructor size. draw still translates by the current bounds and returns nothing
    // if the drawable is not visible.
    Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
    draw(new Canvas(bitmap));
    return bitmap;
  }

  @Override
  public void onLoadFailed(Drawable errorDrawable) {
    setImage(null, null);
    loadedUrl = null;
  }

  @Override
  public void setRequest(Request request) {
    this.request = request;
  }

  @Override
  public int getIntrinsicHeight() {
    return height;
  }

  @Override
  public int getIntrinsicWidth() {
    return width;
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  public void onLoadStarted(Drawable placeholderDrawable) {
    setImage(null, null);
  }

  @Override
  public void invalidateSelf() {
    // Redraw requests are dropped until start marks the drawable attached.
    if (!attached) return;
    super.invalidateSelf();
  }

  @Override
  public void getSize(SizeReadyCallback cb) {
    // Glide decodes at the constructor size, whatever the current bounds are.
    cb.onSizeReady(width, height);
  }

  @Override
  public Request getRequest() {
    return request;
  }

  @Override
  public void onLoadCleared(Drawable resource) {
    setImage(null, null);
    loadedUrl = null;
  }

  @Nullable
  public Bitmap getBitmap() {
    return bitmap;
  }

  public int getHeight() {
    return height;
  }

  public int getCornerRadius() {
    return cornerRadius;
  }

  public int getWidth() {
    return width;
  }

  public void loadImage(Context context, String imageUrl) {
    try {
      // Glide rejects loads for a destroyed activity, so those are skipped.
      if (Build.VERSION.SDK_INT >= 17 && context instanceof AppCompatActivity && ((AppCompatActivity) context).isDestroyed())
        return;

      if (loadedUrl != null && loadedUrl.equals(imageUrl)) {
        return;
      }

      // Recorded before the load so onResourceReady can tag the bitmap with this URL. It is reset
      // on failure so the same URL can be retried.
      loadedUrl = imageUrl;

      Glide.with(context)
              .asBitmap()
              .load(imageUrl)
              .dontAnimate()
              .centerCrop()
              .diskCacheStrategy(DiskCacheStrategy.ALL).into(this);
    } catch (Exception e) {
      loadedUrl = null;
      CrashReporter.report(e);
    }
  }

  public void start() {
    attached = true;
    // Resumes a request that is not running, then redraws now that invalidation is allowed.
    if (getRequest() != null && !getRequest().isRunning()) {
      getRequest().begin();
    }
    invalidateSelf();
  }

  @Override
  public void setAlpha(int alpha) {
    // Only the letter background is affected; the bitmap, text and dot ignore alpha and color
    // filters.
    backgroundPaint.setAlpha(alpha);
  }

  @Override
  public void setBounds(int left, int top, int right, int bottom) {
    super.setBounds(left, top, right, bottom);
    frame.set(0, 0, right - left, bottom - top);
    ringRadius = getWidth() / 8f;
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    backgroundPaint.setColorFilter(colorFilter);
  }

  public void stop() {
    // Detaching first suppresses invalidations from callbacks that the clear triggers.
    attached = false;
    if (getRequest() != null) {
      getRequest().clear();
    }
  }

  @Override
  public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
    setImage(resource, loadedUrl);
  }

  public void setBadgeColor(int color) {
    // Color.WHITE (-1) removes the dot
    if (color == Color.WHITE) {
      ringPaint = null;
    } else {
      if (ringPaint == null) {
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.FILL);
      }
      ringPaint.setColor(color);
    }
  }

  public void setImage(@Nullable Bitmap chatPhoto, String imageUrl) {
    // The same non-null key is not applied twice. A null key always replaces the bitmap, which is
    // how the load callbacks clear it.
    if (imageUrl != null && Utils.equalsNullSafe(imageUrl, imageKey)) return;
    bitmap = chatPhoto;
    imageKey = imageUrl;
    if (bitmap != null) {
      BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
      imagePaint.setShader(shader);
    }
    invalidateSelf();
  }

  void setPlaceholder(Drawable placeholder) {
    this.placeholder = placeholder;
    if (placeholder != null) {
      placeholder.setBounds(getBounds());
    }
    invalidateSelf();
  }

  public void setText(CharSequence displayName, int backgroundColor) {
    // Only the first character, upper-cased, is kept. Its bounds are measured once here for draw,
    // and no redraw is requested.
    final String text = Utils.firstCharString(displayName).toUpperCase();
    if (text.equals(this.text) && backgroundColor == backgroundPaint.getColor()) {
      return;
    }
    this.text = text;
    badgeTextPaint.getTextBounds(text, 0, text.length(), textBounds);
    backgroundPaint.setColor(backgroundColor);
  }
}
