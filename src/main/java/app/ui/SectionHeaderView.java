/*
 * Draws a section header: a background band with the divider drawable and padded, possibly
 * multi-line text. setText stores the text and requests a layout; onMeasure builds the
 * StaticLayout at the padded width and sets the height from it, and onDraw paints that layout.
 * With null text the layout is dropped and nothing is drawn.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.view.View;

import com.cyvevo.ondjoss.R;

import app.util.ThemeColors;
import app.util.Utils;

public class SectionHeaderView extends View {

	private final int paddingY;
	private final int paddingX;
	private final RectF bounds;
	private final Drawable dividerDrawable;
	private CharSequence text;
	private Layout layout;
	
	private boolean highlighted;

	public SectionHeaderView(Context context) {
		super(context);
		this.paddingY = Utils.dpToPxRounded(14);
		this.paddingX = Utils.dpToPxRounded(16);
		this.bounds = new RectF();
		this.dividerDrawable = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.greydivider);
		this.dividerDrawable.mutate().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		bounds.set(0, 0, right - left, bottom - top);
		dividerDrawable.setBounds((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Null text falls back to the default measure and leaves layout null, so onDraw draws
		// nothing.
		if (text == null) {
			this.layout = null;
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		// Text wraps inside the horizontal padding on both sides.
		final int textWidth = width - paddingX * 2;
		this.layout = new StaticLayout(text, ThemeColors.sectionTextPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
		// Height is the text plus vertical padding on both sides; a 20px layout with 14px padding
		// gives 48px.
		final int height = paddingY * 2 + layout.getHeight();
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	public void setText(CharSequence text) {
		this.text = text;
		requestLayout();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (layout == null) {
			return;
		}
		int textColor = ThemeColors.sectionTextPaint.getColor();
		int backgroundColor = ThemeColors.backgroundPaint.getColor();
		if (highlighted) {
			ThemeColors.sectionTextPaint.setColor(0xFF979D9F);
			ThemeColors.backgroundPaint.setColor(0xFF080E12);
		}
		// Background and divider fill the whole view bounds set in onLayout.
		canvas.drawRect(bounds, ThemeColors.backgroundPaint);
		dividerDrawable.draw(canvas);
		canvas.save();
		// Text is offset by the same padding onMeasure reserved.
		canvas.translate(paddingX, paddingY);
		layout.draw(canvas);
		if (highlighted) {
			ThemeColors.sectionTextPaint.setColor(textColor);
			ThemeColors.backgroundPaint.setColor(backgroundColor);
		}
		canvas.restore();
	}
}
