/*
 * Draws a centered, fixed-width column of icon, title, subtitle and a rounded button, placing each
 * child by hand instead of through child layout params. onMeasure measures each child and sums
 * their heights with fixed gaps. onLayout then stacks the children top to bottom using those
 * measured sizes, so both methods must use the same gaps. Colors come from ThemeColors by default
 * or from fixed values in applyDarkTheme, and the getters let callers change the children.
 */
package app.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.cyvevo.ondjoss.R;

import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

public class InviteView extends ViewGroup {
    private final ImageView icon;
    private final TextView title;
    private final TextView subtitle;
    private final MaterialButton button;

    public InviteView(Context context) {
        super(context);
        icon = new ImageView(context);
        addView(icon);
        icon.setImageResource(R.drawable.ic_settings_blue_grey_700_48dp);
        title = new TextView(context);
        addView(title);
        title.setTextSize(16f);
        title.setTypeface(Fonts.title());
        title.setText(R.string.app_name);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        subtitle = new TextView(context);
        addView(subtitle);
        subtitle.setTextSize(12f);
        subtitle.setTypeface(Fonts.body());
        // The subtitle starts out with the same app name text as the title until a caller changes
        // it through getSubtitle.
        subtitle.setText(R.string.app_name);
        subtitle.setGravity(Gravity.CENTER_HORIZONTAL);
        // Adds 4dp of extra space between lines; the multiplier of 1 keeps the normal line height.
        subtitle.setLineSpacing(Utils.dpToPx(4.0F), 1.0f);
        button = new MaterialButton(context);
        addView(button);
        button.setTextSize(12);
        button.setAllCaps(false);
        button.setTypeface(Fonts.button());
        button.setCornerRadius(Utils.dpToPxRounded(50.0F));
        button.setMinWidth(Utils.dpToPxRounded(140.0F));
        button.setText(R.string.invite_friend);
        // Colors are applied last, after every child exists, because applyLightTheme touches the
        // icon, title and subtitle.
        applyLightTheme();
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        // i and i2 are this view's left and right edges, so center is half the width in local
        // coordinates; for example, a measured width of 260dp puts the center at 130dp.
        int center = (i2 - i) / 2;

        int imageLeft = center - icon.getMeasuredWidth() / 2;
        int top = 0;
        icon.layout(imageLeft, top, imageLeft + icon.getMeasuredWidth(), top + icon.getMeasuredHeight());

        // These gaps, 16dp after the icon and 8dp after the title and after the subtitle, must
        // match the ones added in onMeasure, or the button would be clipped or leave empty space
        // below.
        top = icon.getMeasuredHeight() + Utils.dpToPxRounded(16.0F);
        imageLeft = center - title.getMeasuredWidth() / 2;
        title.layout(imageLeft, top, imageLeft + title.getMeasuredWidth(), top + title.getMeasuredHeight());
        top += title.getMeasuredHeight() + Utils.dpToPxRounded(8.0F);

        imageLeft = center - subtitle.getMeasuredWidth() / 2;
        subtitle.layout(imageLeft, top, imageLeft + subtitle.getMeasuredWidth(), top + subtitle.getMeasuredHeight());
        top += subtitle.getMeasuredHeight() + Utils.dpToPxRounded(8.0F);

        imageLeft = center - button.getMeasuredWidth() / 2;
        button.layout(imageLeft, top, imageLeft + button.getMeasuredWidth(), top + button.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int i, int i1) {
        // The width is always 260dp, whatever the parent allows; the incoming specs i and i1 are
        // not read.
        int width = Utils.dpToPxRounded(260.0F);
        icon.measure(LayoutParamsFactory.unspecifiedMeasureSpec, LayoutParamsFactory.unspecifiedMeasureSpec);

        // The title and subtitle may wrap within 260dp, while the icon and button are measured
        // without a limit.
        title.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), LayoutParamsFactory.unspecifiedMeasureSpec);
        subtitle.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), LayoutParamsFactory.unspecifiedMeasureSpec);
        button.measure(LayoutParamsFactory.unspecifiedMeasureSpec, LayoutParamsFactory.unspecifiedMeasureSpec);
        // Height is the sum of the children's heights plus 16+8+8dp of gaps; for example, icon 48,
        // title 20, subtitle 32 and button 48 (all in dp) give 48+16+20+8+32+8+48 = 180dp.
        setMeasuredDimension(width, icon.getMeasuredHeight() + Utils.dpToPxRounded(16.0F) + title.getMeasuredHeight() + Utils.dpToPxRounded(8.0F) + subtitle.getMeasuredHeight() + Utils.dpToPxRounded(8.0F) + button.getMeasuredHeight());
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void applyLightTheme() {
        icon.setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.ICON_TINT), PorterDuff.Mode.SRC_IN));
        title.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_PRIMARY));
        subtitle.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_SECONDARY));
    }

    /**
     * Like applyLightTheme, this leaves the button untouched, so switching themes changes only the
     * icon tint and the two text colors.
     */
    public void applyDarkTheme() {
        icon.setColorFilter(new PorterDuffColorFilter(-4341306, PorterDuff.Mode.SRC_IN));

        title.setTextColor(-2828584);

        subtitle.setTextColor(-6840929);
    }

    public MaterialButton getButton() {
        return button;
    }

    public ImageView getImage() {
        return icon;
    }

    public TextView getSubtitle() {
        return subtitle;
    }

    public TextView getTitle() {
        return title;
    }

}
