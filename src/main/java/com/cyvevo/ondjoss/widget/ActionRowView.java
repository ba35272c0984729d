/*
 * Builds a fixed-height list row with a 56dp icon button at the left and a title/subtitle column
 * starting 72dp in. The row can also show a one-pixel divider along its bottom edge. bind() fills
 * in the content and sets the divider flag. Both onMeasure (one extra pixel of height) and onDraw
 * (the line itself) read that flag, so bind should run before the row is measured and drawn.
 */
package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

public class ActionRowView extends FrameLayout {

    private final TextView titleView;
    private final TextView subtitleView;
    private final ImageButton actionButton;

    /**
     * Set only by bind; it controls both the measured height and whether onDraw paints the
     * divider.
     */
    private boolean showDivider;

    public ActionRowView(Context context) {
        super(context);

        setClickable(true);
        setFocusable(true);

        // The foreground selector is drawn above all children, so the press highlight covers the
        // icon and the text too.
        setForeground(KeyboardUtils.getSelectorDrawable(context));

        actionButton = new ImageButton(context);
        addView(actionButton, LayoutParamsFactory.createFrameParams(
                Utils.dpToPxRounded(56.0F), Utils.dpToPxRounded(56.0F)
        ));

        // The button ignores clicks, so touches on the icon reach this clickable row instead.
        actionButton.setClickable(false);
        actionButton.setBackground(null);
        actionButton.setColorFilter(
                ThemeColors.getColor(ThemeColors.iconColorKey), PorterDuff.Mode.SRC_ATOP
        );

        LinearLayout textContainer = new LinearLayout(context);
        // The 72dp start margin clears the 56dp button plus a 16dp gap; the 16dp end margin keeps
        // text off the right edge.
        addView(textContainer, LayoutParamsFactory.createFrameParamsWithMargins(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL,
                Utils.dpToPxRounded(72.0F), 0, Utils.dpToPxRounded(16.0F), 0
        ));

        textContainer.setOrientation(LinearLayout.VERTICAL);

        titleView = new TextView(context);
        textContainer.addView(titleView, LayoutParamsFactory.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextColor(ThemeColors.getColor(ThemeColors.titleColorKey));
        titleView.setTypeface(Fonts.getRegular());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        subtitleView = new TextView(context);
        textContainer.addView(subtitleView, LayoutParamsFactory.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        subtitleView.setSingleLine();
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setTextColor(ThemeColors.getColor(ThemeColors.subtitleColorKey));
        subtitleView.setTypeface(Fonts.getRegular());
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
    }

    public void bind(int action, String title, String subtitle, boolean showDivider) {
        // FrameLayout skips onDraw unless this flag is cleared, so drawing is turned on only when
        // a divider is wanted.
        setWillNotDraw(!showDivider);

        this.showDivider = showDivider;
        titleView.setText(title);
        subtitleView.setText(subtitle);

        actionButton.setImageResource(action);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (showDivider) {
            // The line sits on the last pixel row and starts at 72dp, lined up with the text
            // column rather than under the icon.
            canvas.drawLine(
                    Utils.dpToPxRounded(72.0F), getHeight() - 1, getWidth(), getHeight() - 1, ThemeColors.dividerPaint
            );
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is ignored; only the width is kept, and whatever its mode, it
        // is reused as an exact size.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        float height = 64.0F;

        // Example at density 2: 64dp becomes 128px, and a divider adds one pixel, giving an exact
        // height of 129px.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.dpToPxRounded(height) + (showDivider ? 1 : 0), MeasureSpec.EXACTLY)
        );
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Each child is faded to 40% opacity; the row's own alpha and its selector foreground are
        // left unchanged.
        actionButton.setAlpha(enabled ? 1.0f : 0.4f);
        titleView.setAlpha(enabled ? 1.0f : 0.4f);
        subtitleView.setAlpha(enabled ? 1.0f : 0.4f);
    }
}
