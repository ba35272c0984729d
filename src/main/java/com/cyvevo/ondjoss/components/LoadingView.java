package com.cyvevo.ondjoss.components;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

/**
 * Overlay that plays a short pulse of its icon over the screen (e.g. when money leaves the
 * account), then hides itself. Hidden until show() or start() is called; touches pass through.
 */
public class LoadingView extends FrameLayout {

    private static final long DURATION = 1200L;

    private final ImageView iconView;

    public LoadingView(Context context, int iconRes) {
        super(context);
        iconView = new ImageView(context);
        if (iconRes != 0) {
            iconView.setImageResource(iconRes);
            iconView.setColorFilter(ThemeColors.accent);
        }
        addView(iconView, LayoutParamsFactory.createFrameParamsWithGravity(Utils.dpToPxRounded(96f), Utils.dpToPxRounded(96f), Gravity.CENTER));
        setVisibility(View.GONE);
    }

    /** Shows the icon growing and fading out, then hides the overlay. */
    public void show() {
        iconView.animate().cancel();
        iconView.setScaleX(0.5f);
        iconView.setScaleY(0.5f);
        iconView.setAlpha(1f);
        setVisibility(View.VISIBLE);
        iconView.animate().scaleX(1.5f).scaleY(1.5f).alpha(0f).setDuration(DURATION)
                .withEndAction(() -> setVisibility(View.GONE)).start();
    }

    public void start() {
        show();
    }
}
