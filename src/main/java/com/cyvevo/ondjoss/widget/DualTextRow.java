/*
 * A fixed-height row, 56dp plus a 1px divider when shown, with a title on the left and a value on
 * the right. onMeasure gives the value up to half of the inner width and gives the title what is
 * left minus an 8dp gap. bind sets both texts and the divider flag. setEnabled dims both texts to
 * 40% unless setAlwaysOpaque was called first.
 */
package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

/**
 * Generic view to display row with a title on left and value on right.
 */
public class DualTextRow extends FrameLayout {
  private TextView titleView;
  private TextView valueView;
  private boolean showDivider;
  private boolean alwaysOpaque;

  public DualTextRow(Context context) {
    super(context);

    setForeground(KeyboardUtils.createForeground(context));

    titleView = new TextView(context);
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
    titleView.setTypeface(Fonts.getTitleTypeface());
    titleView.setSingleLine(true);
    titleView.setMaxLines(1);
    titleView.setEllipsize(TextUtils.TruncateAt.END);
    titleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    titleView.setTextColor(ThemeColors.getThemeColor(ThemeColors.colorKeyText));
    // The title's match-parent width is replaced by the exact width computed in onMeasure; the
    // gravity and margins still place it.
    titleView.setLayoutParams(LayoutParamsFactory.createFrameParamsWithMargins(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.TOP, Utils.dpToPxRounded(16f), 0, Utils.dpToPxRounded(16f), 0));
    addView(titleView);

    valueView = new TextView(context);
    valueView.setSingleLine(true);
    valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
    valueView.setTypeface(Fonts.getValueTypeface());
    valueView.setMaxLines(1);
    valueView.setEllipsize(TextUtils.TruncateAt.END);
    valueView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    valueView.setTextColor(ThemeColors.getThemeColor(ThemeColors.colorKeyAccentText));
    valueView.setLayoutParams(LayoutParamsFactory.createFrameParamsWithMargins(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.TOP, Utils.dpToPxRounded(16f), 0, Utils.dpToPxRounded(16f), 0));
    addView(valueView);
  }

  public void bind(String text, String subText, boolean showDivider) {
    // FrameLayout skips onDraw unless drawing is enabled, so drawing is turned on only when the
    // divider is needed.
    setWillNotDraw(!showDivider);
    this.showDivider = showDivider;
    titleView.setText(text);
    valueView.setText(subText);
  }

  public TextView getTextView() {
    return titleView;
  }

  public TextView getValueView() {
    return valueView;
  }

  @Override
  protected void onDraw(Canvas c) {
    super.onDraw(c);
    // Drawn on the bottom pixel row, which is the extra pixel onMeasure adds for the divider.
    if (showDivider)
      c.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, ThemeColors.outlineTextPaint);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int specWidth = MeasureSpec.getSize(widthMeasureSpec);
    // The height spec and the width mode are ignored; the row always takes the spec width and a
    // fixed height.
    setMeasuredDimension(specWidth, Utils.dpToPxRounded(56f) + (showDivider ? 1 : 0));
    // The 32dp covers the two 16dp side margins. Example at density 2 with 400px width and no
    // padding: 400−64 = 336, so the value may take up to 168. If it measures 100, the title gets
    // 336−(100+16) = 220.
    int textViewWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - Utils.dpToPxRounded(32f);
    int subTextViewWidth = textViewWidth / 2;
    if (valueView.getVisibility() == VISIBLE) {
      valueView.measure(MeasureSpec.makeMeasureSpec(subTextViewWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
      textViewWidth -= valueView.getMeasuredWidth() + Utils.dpToPxRounded(8f);
    }
    // Children are measured directly. The title is measured even when the value is hidden, and
    // then it gets the full inner width.
    titleView.measure(MeasureSpec.makeMeasureSpec(textViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
  }

  /**
   * Set always opaque to don't change text view opacity on enable/disable
   *
   * @param alwaysOpaque Always opaque
   */
  public void setAlwaysOpaque(boolean alwaysOpaque) {
    this.alwaysOpaque = alwaysOpaque;
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    getTextView().setEnabled(enabled);
    getValueView().setEnabled(enabled);
    // The flag must already be set here, because setAlwaysOpaque does not restore alpha that was
    // lowered earlier.
    if (!alwaysOpaque) {
      getTextView().setAlpha(enabled ? 1f : .4f);
      getValueView().setAlpha(enabled ? 1f : .4f);
    }
  }
}
