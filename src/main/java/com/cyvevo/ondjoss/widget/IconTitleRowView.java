/*
 * Lays out a settings-style row: a 56dp icon square at the left, and a vertically centered title
 * over a subtitle to its right, with an optional divider under the text column. setContent fills
 * the views and decides whether the divider is drawn. onMeasure then fixes the height at 64dp,
 * plus one pixel for that divider. The whole row is the click target, and setEnabled dims its
 * content.
 */
package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Fonts;
import app.util.Utils;

public class IconTitleRowView extends FrameLayout {
    private final ImageButton iconButton;
    private boolean showDivider;
    private final TextView subtitleView;
    private final TextView titleView;

    public IconTitleRowView(Context context) {
        super(context);
        // The row itself is clickable with a selector foreground. The icon button is made
        // non-clickable below so taps reach the row.
        setClickable(true);
        setFocusable(true);
        setForeground(KeyboardUtils.getSelectorDrawable(context));
        this.iconButton = new ImageButton(context);
        addView(this.iconButton, LayoutParamsFactory.createFrameParams(Utils.dpToPxRounded(56.0f), Utils.dpToPxRounded(56.0f)));
        this.iconButton.setClickable(false);
        this.iconButton.setBackground(null);
        this.iconButton.setColorFilter(ThemeColors.getColor(ThemeColors.iconColor), PorterDuff.Mode.SRC_ATOP);
        LinearLayout linearLayout = new LinearLayout(context);
        // The margins keep the text 56dp from the left and 16dp from the right, past the icon.
        addView(linearLayout, LayoutParamsFactory.createFrameParamsWithMargins(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL, Utils.dpToPxRounded(56.0f), 0, Utils.dpToPxRounded(16.0f), 0));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        this.titleView = new TextView(context);
        linearLayout.addView(this.titleView, LayoutParamsFactory.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        this.titleView.setSingleLine();
        this.titleView.setEllipsize(TextUtils.TruncateAt.END);
        this.titleView.setTextColor(ThemeColors.getColor(ThemeColors.textPrimary));
        this.titleView.setTypeface(Fonts.getTextTypeface());
        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
        this.subtitleView = new TextView(context);
        linearLayout.addView(this.subtitleView, LayoutParamsFactory.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        this.subtitleView.setSingleLine();
        this.subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        this.subtitleView.setTextColor(ThemeColors.getColor(ThemeColors.textSecondary));
        this.subtitleView.setTypeface(Fonts.getTextTypeface());
        this.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
    }

    public void setContent(int iconRes, String title, String subtitle, boolean divider) {
        // onDraw runs only when drawing is enabled, so drawing is turned on just for rows with a
        // divider.
        setWillNotDraw(!divider);
        this.showDivider = divider;
        this.titleView.setText(title);
        this.subtitleView.setText(subtitle);
        this.iconButton.setImageResource(iconRes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.showDivider) {
            // The line starts at 56dp, under the text, and sits on the last pixel row, which
            // onMeasure adds for the divider.
            canvas.drawLine(Utils.dpToPxRounded(56.0f), getHeight() - 1, getWidth(), getHeight() - 1, ThemeColors.dividerPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is taken exactly from the spec and the height is fixed. At 3x density that is
        // 192px, or 193px with a divider.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(Utils.dpToPxRounded(64.0f) + (this.showDivider ? 1 : 0), View.MeasureSpec.EXACTLY));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabled content is drawn at 40% alpha on the icon and both texts. The row's own enabled
        // state is set by super.
        this.iconButton.setAlpha(enabled ? 1.0f : 0.4f);
        this.titleView.setAlpha(enabled ? 1.0f : 0.4f);
        this.subtitleView.setAlpha(!enabled ? 0.4f : 1.0f);
    }
}
