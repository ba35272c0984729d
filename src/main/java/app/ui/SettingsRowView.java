/*
 * Draws a fixed-height settings row: a white icon on an accent-tinted circle at the left, a title
 * beside it, and an optional one-pixel divider along the bottom. bind sets the icon, text and
 * divider flag, onMeasure reserves the divider's extra pixel, and onDraw paints the line.
 */
package app.ui;

import static app.util.Utils.dpToPxRounded;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.cyvevo.ondjoss.R;

import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Fonts;

public class SettingsRowView extends FrameLayout {
	private final ImageButton closeButton;
	private final TextView titleView;
	private boolean showDivider;

	public SettingsRowView (Context context) {
		super(context);

		// Returning false from hasOverlappingRendering lets alpha changes skip an offscreen layer.
		closeButton = new AppCompatImageButton(context) {
			@Override
			public boolean hasOverlappingRendering () {
				return false;
			}
		};
		closeButton.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_tintable_background));
		// Mutated first so the accent tint stays on this button's background copy.
		closeButton.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.accent), PorterDuff.Mode.SRC_IN));
		closeButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		addView(closeButton, LayoutParamsFactory.createFrameParamsWithMargins(dpToPxRounded(40), dpToPxRounded(40), Gravity.CENTER_VERTICAL, dpToPxRounded(16), 0, 0, 0));

		titleView = new AppCompatTextView(context) {
			@Override
			public boolean hasOverlappingRendering () {
				return false;
			}
		};
		// 72dp start margin is the button's 16dp margin plus its 40dp width plus a 16dp gap.
		addView(titleView, LayoutParamsFactory.createFrameParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL, dpToPxRounded(72), 0, dpToPxRounded(16), 0));
		titleView.setTypeface(Fonts.getTitleTypeface());
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		titleView.setTextColor(ThemeColors.getColor(ThemeColors.textPrimary));
	}

	public void bind (int iconRes, int stringRes, boolean showDivider) {
		this.showDivider = showDivider;
		closeButton.setImageResource(iconRes);
		titleView.setText(stringRes);
		// The divider flag must be set before this, since onDraw, which reads it, runs only when
		// willNotDraw is false.
		setWillNotDraw(!showDivider);
	}

	@Override
	protected void onDraw (Canvas canvas) {
		super.onDraw(canvas);
		if (showDivider) {
			// Drawn in the bottom pixel row, the extra pixel onMeasure adds when the divider is
			// on.
			canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, ThemeColors.dividerPaint);
		}
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		heightMeasureSpec = dpToPxRounded(64) + (showDivider ? 1 : 0);
		super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightMeasureSpec, MeasureSpec.EXACTLY));
	}
}
