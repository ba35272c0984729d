package com.cyvevo.ondjoss.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.util.ThemeColors;
import app.util.Utils;

/**
 * A drawable that draws a small status icon depending on its state.
 */
public class StatusIconDrawable extends Drawable {
	/**
	 * The width of this drawable
	 */
	private final int width;

	/**
	 * The height of this drawable
	 */
	private final int height;

	/**
	 * The paint to paint lines with
	 */
	private final Paint paint;

	/**
	 * The color to tint the icon with
	 */
	private int tint;

	/**
	 * The state of this drawable
	 */
	public int state;

	/**
	 * Whether the drawable is in the selected state
	 */
	private boolean selected;

	/**
	 * Whether the drawable is in the active state
	 */
	private boolean active;

	/**
	 * Constructor
	 *
	 * @param width  The intrinsic width
	 * @param height The intrinsic height
	 */
	public StatusIconDrawable(int width, int height) {
		this.width = width;
		this.height = height;

		//initialize the paint
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(Utils.dpToPx(1));
		paint.setStrokeCap(Paint.Cap.SQUARE);
	}

	/**
	 * Draw the check mark on the canvas
	 *
	 * @param c     The canvas
	 * @param color The color to draw
	 */
	private void drawCheckMark(Canvas c, int color) {
		// Two checks are drawn, the second shifted 5dp right (7dp to 12dp, width - 1dp to width +
		// 4dp), so it ends 4dp past the right edge.
		paint.setColor(color);

		//draw the small segment
		c.drawLine(
				Utils.dpToPxRounded(4),
				getBounds().height() / 2f,
				Utils.dpToPxRounded(7),
				getBounds().height() - Utils.dpToPxRounded(2),
				paint);

		//draw the large segment
		c.drawLine(
				Utils.dpToPxRounded(7),
				getBounds().height() - Utils.dpToPxRounded(2),
				getBounds().width() - Utils.dpToPxRounded(1),
				0,
				paint);

		//draw the small secondary segment
		c.drawLine(
				Utils.dpToPxRounded(11),
				getBounds().height() - Utils.dpToPxRounded(3),
				Utils.dpToPxRounded(12),
				getBounds().height() - Utils.dpToPxRounded(2),
				paint);

		//draw the large secondary segment
		c.drawLine(
				Utils.dpToPxRounded(12),
				getBounds().height() - Utils.dpToPxRounded(2),
				getBounds().width() + Utils.dpToPxRounded(4),
				0,
				paint);
	}

	/**
	 * Draw the badge icon: a filled circle with a vertical mark inside
	 *
	 * @param c The canvas
	 */
	private void drawPauseBadge(Canvas c) {
		//draw the circle
		float cx = getBounds().height() / 2f;
		// The radius is half the height, so the circle spans the full height, and its centre sits
		// 4dp right of that. With a 20px height the radius is 10 and the centre is (10 + 4dp, 10).
		c.drawCircle(cx + Utils.dpToPx(4), cx, cx, ThemeColors.badgeCirclePaint);

		//draw the bars
		float x = (cx + Utils.dpToPx(4)) - (Utils.dpToPx(1) / 2f);
		// x centres a 1dp-wide column on the circle; this bar runs from 1.7dp down to cx + 0.7dp.
		c.drawRect(
				x,
				Utils.dpToPx(1.7f),
				x + Utils.dpToPx(1),
				cx + Utils.dpToPx(1.7f) - Utils.dpToPx(1),
				ThemeColors.badgeMarkPaint);
		// This works out to cx + 1.7dp through cx + 2.7dp, a 1dp block under a 1dp gap.
		c.drawRect(
				x,
				cx + Utils.dpToPx(1.7f) - Utils.dpToPx(1) + Utils.dpToPx(1) / 2f + Utils.dpToPx(.5f),
				x + Utils.dpToPx(1),
				cx + Utils.dpToPx(1.7f) - Utils.dpToPx(1) + Utils.dpToPx(1) / 2f + Utils.dpToPx(1.5f),
				ThemeColors.badgeMarkPaint);
	}

	/**
	 * Draw the 'ring' icon
	 *
	 * @param c The canvas
	 */
	private void drawRingIcon(Canvas c) {
		paint.setColor(tint);

		//draw the circle
		float cx = getBounds().height() / 2f;
		// The centre has the badge's 4dp right shift and sits half a dp lower, with the radius 1dp
		// short of half the height. Both lines below meet near the centre and stop 2dp inside the
		// rim.
		c.drawCircle(
				cx + Utils.dpToPxRounded(4),
				cx + Utils.dpToPxRounded(1) / 2f,
				cx - Utils.dpToPxRounded(1),
				paint);

		//draw the line that extends from the top of the circle
		c.drawLine(
				cx + Utils.dpToPxRounded(4),
				Utils.dpToPxRounded(1) / 2f + Utils.dpToPxRounded(3),
				cx + Utils.dpToPxRounded(4),
				cx + Utils.dpToPxRounded(1),
				paint);

		//draw the line from the center to the right
		c.drawLine(
				cx + Utils.dpToPxRounded(4),
				cx + Utils.dpToPxRounded(1),
				cx + cx + Utils.dpToPxRounded(4) - Utils.dpToPxRounded(3),
				cx + Utils.dpToPxRounded(1),
				paint);
	}

	/**
	 * Draw the check mark using the theme's selected color
	 *
	 * @param c The canvas to draw on
	 */
	private void drawTintedCheck(Canvas c) {
		// Lowers the strokes by half a 1dp stroke so the segments ending at y = 0 do not reach
		// above the top.
		c.translate(0, Utils.dpToPxRounded(1) / 2f);
		drawCheckMark(c, ThemeColors.selectedCheckColor);
	}

	/**
	 * Draw a check mark using the {@link #tint} color
	 *
	 * @param c The canvas
	 */
	private void drawColoredCheck(Canvas c) {
		paint.setColor(tint);

		c.translate(0, Utils.dpToPxRounded(1) / 2f);
		drawCheckMark(c, tint);
	}

	/**
	 * Draw a single check mark using the {@link #tint} color
	 *
	 * @param c The  canvas onto which the check should be drawn
	 */
	private void drawPartialCheck(Canvas c) {
		c.translate(0, Utils.dpToPxRounded(1) / 2f);
		paint.setColor(tint);

		//draw the small segment
		c.drawLine(
				Utils.dpToPxRounded(4),
				getBounds().height() / 2f,
				Utils.dpToPxRounded(7),
				getBounds().height() - Utils.dpToPxRounded(2),
				paint);

		//draw the large segment
		c.drawLine(
				Utils.dpToPxRounded(7),
				getBounds().height() - Utils.dpToPxRounded(2),
				getBounds().width() - Utils.dpToPxRounded(1),
				0,
				paint);
	}

	@Override
	public void draw(Canvas canvas) {
		//save the state of the canvas
		canvas.save();

		//correct the drawing position
		Rect bounds = getBounds();
		// Helpers draw from (0, 0) and size themselves from the bounds, so this shift comes first;
		// restore also undoes the helpers' own translate calls.
		canvas.translate(bounds.left, bounds.top);

		// Order decides precedence: state 2 shows the badge whatever the flags, selected beats
		// active, and state 0 gives the single check only when neither flag is set; any other
		// state gives the ring.
		if (state == 2) {
			drawPauseBadge(canvas);
		} else if (selected) {
			drawTintedCheck(canvas);
		} else if (active) {
			drawColoredCheck(canvas);
		} else if (state == 0) {
			drawPartialCheck(canvas);
		} else {
			drawRingIcon(canvas);
		}

		//restore canvas state
		canvas.restore();
	}

	/**
	 * Is the drawable selected?
	 *
	 * @return true if the drawable is selected
	 */
	public boolean isUnseen() {
		return selected;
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

	/**
	 * Check whether the drawable is in the active state
	 *
	 * @return true if the drawable is active
	 */
	public boolean isUnsent() {
		return active;
	}

	@Override
	public void setAlpha(int alpha) {
		// Only the stroke paint takes alpha and filter; the badge, drawn with theme paints,
		// ignores both.
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	public void setColor(int tint) {
		this.tint = tint;
	}

	public void setStatus(int state, boolean selected, boolean active) {
		this.state = state;
		this.selected = selected;
		this.active = active;
	}
}
