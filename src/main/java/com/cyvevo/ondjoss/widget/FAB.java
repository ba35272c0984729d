/*
 * A round floating action button with a themed oval background, a fixed square size and scale
 * animations for showing, hiding and swapping its icon. hide shrinks the button to zero and then
 * marks it gone. show resets the scale before growing the button back, so the two work as a pair.
 * The nested Behavior is attached through a CoordinatorLayout. It slides the button below the
 * bottom edge while content scrolls down and brings it back when the content scrolls up.
 */
package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.cyvevo.ondjoss.R;

import app.util.ColorUtils;
import app.util.KeyboardUtils;
import app.util.ThemeColors;
import app.util.Utils;
import app.util.ViewAnimations;

public class FAB extends AppCompatImageButton {
    /**
     * Side length used when the parent does not fix the width.
     */
    private final int fabSize = Utils.dpToPxRounded(56);

    public FAB(Context context) {
        this(context, null);
    }

    public FAB(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupBackground();
    }

    /**
     * Runs after the shrink. Visibility is not GONE yet at that point, so hide(false) goes through
     * and hides the button.
     */
    private void finishHide() {
        this.hide(false);
    }

    private void setImageDrawableAnimated(Drawable drawable) {
        this.setImageDrawable(drawable);
        // Second half of changeImage: the new icon grows back from 0.2 to full size.
        this.animate().scaleX(1).scaleY(1).setDuration(100).setInterpolator(ViewAnimations.accelerateInterpolator).start();
    }

    private void setupBackground() {
        ShapeDrawable fillDrawable = new ShapeDrawable(new OvalShape());
        int color = ThemeColors.getThemeColor(ThemeColors.colorKeyAccentText);
        fillDrawable.getPaint().setColor(color);
        fillDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        int accentDark = ColorUtils.getResolvedColor(R.color.colorAccentDark);
        ShapeDrawable pressedDrawable = new ShapeDrawable(new OvalShape());
        pressedDrawable.getPaint().setColor(accentDark);
        pressedDrawable.setColorFilter(accentDark, PorterDuff.Mode.SRC_IN);
        StateListDrawable drawable = new StateListDrawable();

        if (Build.VERSION.SDK_INT >= 21) {
            // The pressed oval is the ripple mask, which keeps the ripple inside the circle.
            RippleDrawable rippleDrawable = new RippleDrawable(ColorStateList.valueOf(accentDark), fillDrawable, pressedDrawable);

            // An empty state set matches every state.
            drawable.addState(new int[0], rippleDrawable);

        } else {
            // Pressed is added first because a StateListDrawable uses the first matching entry,
            // and the empty catch-all would otherwise always win.
            drawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
            drawable.addState(new int[0], fillDrawable);
        }

        ViewCompat.setBackground(this, drawable);
        ViewCompat.setElevation(this, Utils.dpToPxRounded(6));
    }

    public void resetTint() {
        // Forces an opaque white icon and rebuilds the background from the current theme colors.
        setColorFilter(0xFFFFFFFF);
        setupBackground();
    }

    public void hide(boolean animated) {
        if (getVisibility() == View.GONE) {
            return;
        }
        if (!animated) {
            setVisibility(View.GONE);
            return;
        }
        animate().scaleX(0).scaleY(0).setInterpolator(ViewAnimations.decelerateInterpolator).setDuration(200).withEndAction(this::finishHide).start();
    }

    public void show(boolean animated) {
        if (getVisibility() == View.VISIBLE) {
            return;
        }
        if (!animated) {
            // Resets the zero scale that an animated hide leaves behind.
            setScaleX(1);
            setScaleY(1);
            setVisibility(View.VISIBLE);
            return;
        }
        // Starts from zero scale so the button grows in.
        setScaleX(0);
        setScaleY(0);
        setVisibility(View.VISIBLE);
        animate().scaleX(1).scaleY(1).setInterpolator(ViewAnimations.accelerateInterpolator).setDuration(200).start();
    }

    public void changeImage(Drawable drawable, boolean animated) {
        if (!animated) {
            setImageDrawable(drawable);
        } else {
            // Shrinks to 0.2, swaps the drawable, then grows back, taking about 220 ms in all.
            animate().scaleX(0.2F).scaleY(0.2F).setInterpolator(ViewAnimations.decelerateInterpolator).withEndAction(() -> setImageDrawableAnimated(drawable)).setDuration(120).start();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int newWidth;

        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            newWidth = MeasureSpec.getSize(widthMeasureSpec);

        } else {
            newWidth = fabSize;
        }

        // The width is the exact size when the parent fixes it and 56 dp otherwise. The same spec
        // is passed for the height, so the button is always square: an exact 80 px width gives 80
        // by 80.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public static class Behavior extends CoordinatorLayout.Behavior<FAB> {

        private final int hideOffset;
        private final Interpolator showInterpolator;
        private final Interpolator hideInterpolator;
        /**
         * The last recorded dyConsumed, used so the button animates only when the scroll direction
         * flips.
         */
        private int scrollDirection;

        public Behavior(Context context) {
            // Moves the button 72 dp plus the bottom inset, far enough to clear the inset area.
            hideOffset = Utils.dpToPxRounded(72) + KeyboardUtils.getBottomInset(context);
            showInterpolator = new OvershootInterpolator(3);
            hideInterpolator = new AnticipateOvershootInterpolator();
        }

        // Slides the button out when scrolling down and back in when scrolling up
        @Override
        public void onNestedScroll(CoordinatorLayout coordinatorLayout, FAB child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
            super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
            // A downward scroll starts the hide only when the previous recorded scroll was upward
            // or zero. Further downward scrolls return early and leave scrollDirection unchanged;
            // upward scrolls work the same way in reverse. A dyConsumed of zero resets
            // scrollDirection to zero.
            if (dyConsumed > 0) {
                if (scrollDirection <= 0) {
                    child.animate().translationY(hideOffset).setDuration(400).setInterpolator(hideInterpolator).start();
                } else {
                    return;
                }
            } else if (dyConsumed < 0) {
                if (scrollDirection >= 0) {
                    child.animate().translationY(0).setDuration(300).setInterpolator(showInterpolator).start();
                } else {
                    return;
                }
            }
            scrollDirection = dyConsumed;
        }

        @Override
        public boolean onStartNestedScroll(CoordinatorLayout layout, FAB child, View directTargetChild, View target, int nestedScrollAxes, int type) {
            // 2 is the vertical nested-scroll axis, so only vertical scrolls are followed.
            return (nestedScrollAxes & 2) == 2;
        }
    }
}
