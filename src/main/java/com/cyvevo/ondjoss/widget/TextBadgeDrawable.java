/*
 * Draws a string inside a rounded pill that is centered horizontally in the bounds. setText caches
 * the measured text width that draw relies on, and nothing is drawn until text is set.
 */
package com.cyvevo.ondjoss.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import app.util.ThemeColors;
import app.util.Utils;

public class TextBadgeDrawable extends Drawable {
	/**
	 * Shared by all instances and refilled on each draw, so no rectangle is allocated per frame.
	 */
	private static final RectF rect = new RectF();
	private String text;
	private int textWidth;

	public void setText(String text) {
		this.text = text;
		textWidth = (int) ThemeColors.badgeTextPaint.measureText(text);
	}

	@Override
	public void draw(Canvas c) {
		if (text == null) return;

		//determine the width of the rounded rect
		int width = textWidth + Utils.dpToPxRounded(12) * 2;

		//draw the rounded rect
		float x = (getBounds().width() / 2f) - (width / 2f);
		rect.set(
				x,
				Utils.dpToPxRounded(8),
				x + width,
				getBounds().height() - Utils.dpToPxRounded(4));
		c.drawRoundRect(
				rect,
				Utils.dpToPxRounded(12),
				Utils.dpToPxRounded(12),
				ThemeColors.badgeBackgroundPaint);

		//draw the text
		c.drawText(
				text,
				(x + (width / 2f)) - (textWidth / 2f),
				Utils.dpToPxRounded(24),
				ThemeColors.badgeTextPaint);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		// This paint lives in ThemeColors, so the alpha also changes every other drawing that uses
		// it.
		ThemeColors.badgeBackgroundPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		ThemeColors.badgeBackgroundPaint.setColorFilter(cf);
	}
}
