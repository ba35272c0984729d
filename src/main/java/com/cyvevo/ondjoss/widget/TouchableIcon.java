/*
 * Draws a tinted drawable centered in a fixed width-by-height box at the canvas origin and reports
 * taps inside that box. A tap shows a highlight rectangle for the pressed-state duration. The host
 * view must translate the canvas before calling draw and pass box-local coordinates to
 * handleTouch.
 */
package com.cyvevo.ondjoss.widget;

import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.cyvevo.ondjoss.AppShell;

import app.util.ThemeColors;

public class TouchableIcon {
  private final View view;
  private final Drawable icon;
  private final RectF bounds;

  private float touchX, touchY;
  private boolean touched;

  public TouchableIcon(View view, int width, int height, @DrawableRes int iconRes, @ColorInt int iconColor) {
    this.view = view;
    this.bounds = new RectF(0, 0, width, height);
    this.icon = ContextCompat.getDrawable(AppShell.context, iconRes);
    // A color of 0 leaves the icon untinted. SRC_IN recolors the icon's opaque pixels and keeps
    // its shape.
    if (iconColor != 0 && icon != null) {
      icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
  }

  public void draw(Canvas c) {
    // Nothing is drawn when the box was built with a width or height of −1.
    if (bounds.width() == -1 || bounds.height() == -1) {
      return;
    }
    if (icon != null) {
      int iconWidth = icon.getIntrinsicWidth();
      int iconHeight = icon.getIntrinsicHeight();
      // Example: a 48-wide box with a 24-wide icon gives iconLeft = 24 − 12 = 12.
      int iconLeft = (int) (bounds.width() / 2f - iconWidth  / 2);
      int iconTop = (int) (bounds.height() / 2f - iconHeight  / 2);
      icon.setBounds(iconLeft, iconTop, iconLeft + iconWidth, iconTop + iconHeight);
      if (touched) {
        // The highlight goes under the icon and covers the whole box.
        c.drawRect(bounds, ThemeColors.dividerPaint);
      }
      icon.draw(c);
    }
  }

  public int getWidth() {
    return (int) bounds.width();
  }

  public boolean handleTouch(float x, float y) {
    // Coordinates are local to the icon, and edges count as inside. A hit records the point and
    // turns the highlight on for the pressed-state time of a tap.
    if (x >= 0 && x <= bounds.width() && y >= 0 && y <= bounds.height()) {
      touchX = x;
      touchY = y;
      touched = true;
      view.invalidate();
      view.postDelayed(() -> {
        touched = false;
        view.invalidate();
      }, ViewConfiguration.getPressedStateDuration());
      return true;
    }
    return false;
  }
}
