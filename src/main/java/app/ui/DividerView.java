/*
 * Draws a full-width band of fixed dp height, 12 by default, filled with the theme background,
 * with the grey divider drawable tinted black on top.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.cyvevo.ondjoss.R;

import app.util.ThemeColors;
import app.util.Utils;

public class DividerView extends View {

	private final int height;
	private final Drawable dividerDrawable;
	private final RectF bounds;

	public DividerView(Context context) {
		this(context, 12);
	}

	public DividerView(Context context, int heightDp) {
		super(context);
		this.bounds = new RectF();
		this.dividerDrawable = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.greydivider);
		// mutate keeps the black tint from affecting other users of the same drawable resource.
		this.dividerDrawable.mutate().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
		// Stored in dp; onMeasure converts it to pixels.
		this.height = heightDp;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		bounds.set(0, 0, right - left, bottom - top);
		dividerDrawable.setBounds((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int height = Utils.dpToPxRounded(this.height);
		// Height is forced exactly, while the width follows the parent's spec.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(bounds, ThemeColors.backgroundPaint);
		dividerDrawable.draw(canvas);
	}
}
