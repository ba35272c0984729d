/*
 * Draws an animated round check mark into one region of a host view. The host sets the region with
 * setBounds, calls draw from its own drawing, and toggles the state with setChecked. A single
 * factor drives everything. setChecked moves the factor toward 0.9 or 0, and each change redraws
 * only that region. draw scales an accent disc, a header-colored halo around it and the check icon
 * by the factor.
 */
package com.cyvevo.ondjoss.widget;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;

import app.util.ThemeColors;

public class CircleCheckBox {
    /**
     * Shared by every instance. draw sets its color before each circle, so no per-box color is
     * kept in it.
     */
    private final static Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
        this.setStyle(Paint.Style.FILL);
    }};
    /**
     * Also shared by every instance. draw resizes its bounds on each call, so the static setBounds
     * below only gives a starting size.
     */
    private static final Drawable checkIcon = ContextCompat.getDrawable(AppShell.context, R.drawable.ic_done_white_18dp);

    static {
        checkIcon.setBounds(0, 0, checkIcon.getIntrinsicWidth(), checkIcon.getIntrinsicHeight());
    }

    private final android.graphics.Rect bounds = new Rect();
    private View view;
    private boolean checked;
    private float factor;

    public CircleCheckBox(View view) {
        this.view = view;
    }

    // Target of the factor animation
    @Keep
    private void setFactor(float factor) {
        this.factor = factor;
        // Only the bounds area is invalidated, so setBounds must be called before any change can
        // show.
        this.view.invalidate(bounds);
    }

    public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(bounds.left, bounds.top);

        // Once the factor is above zero, the halo is 15% of the half-width larger than the disc.
        // With width 40 and factor 0.9 its radius is 21, against the disc's 18.
        final float fillRadius = bounds.width() / 2f * (factor + (factor > 0 ? 0.15F : 0));
        float circleRadius = bounds.width() / 2f * factor;
        // Clamped so that a negative factor draws no disc.
        if (circleRadius < 0) {
            circleRadius = 0;
        }

        fillPaint.setColor(ThemeColors.getThemeColor(ThemeColors.colorKeyHeader));
        canvas.drawCircle(bounds.width() / 2f, bounds.height() / 2f, fillRadius, fillPaint);

        fillPaint.setColor(ThemeColors.getThemeColor(ThemeColors.colorKeyAccentText));
        canvas.drawCircle(bounds.width() / 2f, bounds.height() / 2f, circleRadius, fillPaint);

        Drawable drawable = checkIcon;

        float checkWidth = drawable.getIntrinsicWidth() * factor;
        float checkHeight = drawable.getIntrinsicHeight() * factor;

        // The icon size follows the factor, so at 0 the icon has empty bounds and nothing shows.
        drawable.setBounds(0, 0, (int) checkWidth, (int) checkHeight);

        // This translate adds to the first one and centers the scaled icon inside the bounds.
        canvas.translate(bounds.width() / 2f - checkWidth / 2, (bounds.height() / 2f - checkHeight / 2));
        drawable.draw(canvas);

        canvas.restore();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setBounds(float left, float top, float right, float bottom) {
        // Rounded up to whole pixels, so 10.2 becomes 11.
        bounds.left = (int) Math.ceil(left);
        bounds.top = (int) Math.ceil(top);
        bounds.right = (int) Math.ceil(right);
        bounds.bottom = (int) Math.ceil(bottom);
    }

    /**
     * Returns false and does nothing when the state is unchanged. The animation starts from the
     * current factor, so toggling mid-way continues from the present size. Checking takes 200 ms
     * with an overshoot; unchecking takes 80 ms.
     */
    public boolean setChecked(boolean checked, boolean animated) {
        if (this.checked == checked) {
            return false;
        }
        this.checked = checked;
        if (animated) {
            ValueAnimator animator = ValueAnimator.ofFloat(factor, checked ? 0.9F : 0.0F).setDuration(checked ? 200 : 80);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setFactor((float) animation.getAnimatedValue());
                }
            });
            if (checked) {
                animator.setInterpolator(new OvershootInterpolator());
            }
            animator.start();
        } else {
            setFactor(checked ? 0.9F : 0);
        }
        return true;
    }
}
