/*
 * Builds a list row with a title and a subtitle, plus a leading 24dp icon when constructed with
 * hasIcon true. Whether the row has an icon is fixed at construction, and it decides the text
 * indent (72dp or 16dp). The two bind methods set the text and the divider flag, and they show or
 * hide the subtitle depending on whether it is blank. onMeasure reads that visibility to choose a
 * 56dp or 64dp height. dim() switches the row to fixed muted colours, and onDraw then briefly
 * recolours the shared divider paint.
 */
package com.cyvevo.ondjoss.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

/**
 * Title/subtitle row with an optional leading icon.
 */
@SuppressLint("ViewConstructor")
public class IconListItemView extends FrameLayout {

    /**
     * Fixed for the view's lifetime; it decides whether the icon exists, how far the text is
     * indented, and how much width onMeasure reserves.
     */
    private final boolean hasIcon;
    private final TextView titleView;
    private final TextView subtitleView;
    private final LinearLayout textContainer;

    /**
     * Stays null when hasIcon is false, so every use checks hasIcon or tests for null first.
     */
    private ImageView icon;

    private boolean showDivider;
    /**
     * Set by dim() and never cleared; onDraw reads it to choose the divider colour.
     */
    private boolean dimmed;

    public IconListItemView(Context context, boolean hasIcon) {
        super(context);

        this.hasIcon = hasIcon;

        setClickable(true);
        setFocusable(true);

        setForeground(KeyboardUtils.getSelectorDrawable(context));

        if (this.hasIcon) {
            icon = new ImageView(context);
            addView(icon, LayoutParamsFactory.createFrameParamsWithMargins(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL,
                    Utils.dpToPxRounded(16.0F), 0, 0, 0
            ));
            // SRC_IN keeps the drawable's shape and alpha but fills its pixels with the theme icon
            // colour.
            icon.setColorFilter(new PorterDuffColorFilter(
                    ThemeColors.getColor(ThemeColors.iconColorKey), PorterDuff.Mode.SRC_IN
            ));
        }

        textContainer = new LinearLayout(context);

        textContainer.setOrientation(LinearLayout.VERTICAL);
        textContainer.setGravity(Gravity.CENTER_VERTICAL);

        // The text column fills the row. Its start margin is 72dp beside an icon and 16dp without
        // one; onMeasure subtracts the same amounts.
        addView(textContainer, LayoutParamsFactory.createFrameParamsWithMargins(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL,
                Utils.dpToPxRounded(hasIcon ? 72.0F : 16.0F), 0, 0, 0
        ));

        titleView = new TextView(context);
        textContainer.addView(titleView, LayoutParamsFactory.createLinearParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextColor(ThemeColors.getColor(ThemeColors.titleColorKey));
        titleView.setTypeface(Fonts.getRegular());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        subtitleView = new TextView(context);
        // A 2dp top margin separates the subtitle from the title.
        textContainer.addView(subtitleView, LayoutParamsFactory.createLinearParamsFull(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.START, 0, Utils.dpToPxRounded(2.0F), 0, 0
        ));

        subtitleView.setSingleLine();
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setTextColor(ThemeColors.getColor(ThemeColors.subtitleColorKey));
        subtitleView.setTypeface(Fonts.getRegular());
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
    }

    public void dim() {
        dimmed = true;

        if (hasIcon) {
            // dim() overwrites colours with fixed values; a later setIconColor or setTitleColor
            // call replaces them again.
            icon.setColorFilter(new PorterDuffColorFilter(
                    0xffBDC1C6, PorterDuff.Mode.SRC_IN
            ));
        }

        titleView.setTextColor(0xffD4D6D8);
        subtitleView.setTextColor(0xff979D9F);
    }

    public void bindWithIcon(String title, String subtitle, int iconResId, boolean showDivider) {
        // onDraw runs only when the divider is requested.
        setWillNotDraw(!showDivider);

        subtitleView.setText(subtitle);
        titleView.setText(title);

        this.showDivider = showDivider;

        // For rows built without an icon the resource id is ignored.
        if (icon != null) {
            icon.setImageResource(iconResId);
        }

        // A blank subtitle is removed from the layout, which also takes 8dp off the next measured
        // height. setSubtitle changes only the text, so visibility stays as the last bind left it.
        subtitleView.setVisibility(Utils.isBlank(subtitle) ? View.GONE : View.VISIBLE);
    }

    public void bindWithoutIcon(String title, String subtitle, boolean showDivider) {
        setWillNotDraw(!showDivider);

        subtitleView.setText(subtitle);
        titleView.setText(title);

        this.showDivider = showDivider;

        subtitleView.setVisibility(Utils.isBlank(subtitle) ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (showDivider) {
            if (dimmed) {
                // dividerPaint is a shared static, so its colour is switched only for this line
                // and then restored to the theme divider colour for other views.
                ThemeColors.dividerPaint.setColor(0xff2b363d);
            }

            canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, ThemeColors.dividerPaint);

            if (dimmed) {
                ThemeColors.dividerPaint.setColor(ThemeColors.getColor(ThemeColors.dividerColorKey));
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example at density 2 with a visible subtitle and a divider: 56 + 8 = 64dp becomes 128px,
        // plus one pixel, giving 129px.
        int height = 56 + (subtitleView.getVisibility() == View.VISIBLE ? 8 : 0);

        // The size is set directly instead of through FrameLayout's own measuring, so the children
        // have to be measured by hand below.
        setMeasuredDimension(
                width, Utils.dpToPxRounded(height) + (showDivider ? 1 : 0)
        );

        // The width reserves the start indent plus 16dp at the end. Example at density 1 with an
        // icon: 360 − (72 + 16) = 272px.
        int contentWidth = getMeasuredWidth() - Utils.dpToPxRounded((hasIcon ? 72 : 16) + 16);

        if (icon != null) {
            int iconSize = MeasureSpec.makeMeasureSpec(Utils.dpToPxRounded(24.0F), MeasureSpec.EXACTLY);

            icon.measure(iconSize, iconSize);
        }

        // With an unspecified height the column measures to its content; during layout, its
        // vertical-centre gravity places it in the row.
        textContainer.measure(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                LayoutParamsFactory.unspecifiedMeasureSpec
        );
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Only the text views are disabled and faded; the icon keeps its full alpha.
        titleView.setEnabled(enabled);
        subtitleView.setEnabled(enabled);

        titleView.setAlpha(enabled ? 1.0f : 0.4f);
        subtitleView.setAlpha(enabled ? 1.0f : 0.4f);
    }

    public void setIconColor(int color) {
        if (!hasIcon) return;

        ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);

        icon.setColorFilter(filter);
    }

    public void setSubtitle(CharSequence subtitle) {
        subtitleView.setText(subtitle);
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }
}
