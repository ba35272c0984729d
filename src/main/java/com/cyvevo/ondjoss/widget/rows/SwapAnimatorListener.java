/*
 * First half of the icon/checkbox swap. When the shrink animation starts it makes sure the
 * outgoing view is shown and the incoming one hidden. When the shrink ends it grows the incoming
 * view back to full scale over 150 ms with an accelerating curve, and attaches a FadeInListener
 * that swaps the two visibilities as that growth begins.
 */
package com.cyvevo.ondjoss.widget.rows;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

class SwapAnimatorListener extends AnimatorListenerAdapter {

    /**
     * Read by FadeInListener, which receives this listener instead of the two views.
     */
    final View fromView;
    final View toView;

    SwapAnimatorListener(SoundPickerItem SoundPickerItem, View fromView, View toView) {
        this.fromView = fromView;
        this.toView = toView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        toView.animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(150)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new FadeInListener(this)).start();
    }

    @Override
    public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        fromView.setVisibility(View.VISIBLE);
        toView.setVisibility(View.INVISIBLE);
    }
}
