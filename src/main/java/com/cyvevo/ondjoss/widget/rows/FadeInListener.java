/*
 * Finishes the icon/checkbox swap: when the incoming view's grow-back animation starts, it hides
 * the outgoing view and shows the incoming one, using the view pair held by the
 * SwapAnimatorListener that created it.
 */
package com.cyvevo.ondjoss.widget.rows;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class FadeInListener extends AnimatorListenerAdapter {

    final SwapAnimatorListener swapListener;

    FadeInListener(SwapAnimatorListener swapAnimatorListener) {
        this.swapListener = swapAnimatorListener;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        swapListener.fromView.setVisibility(View.INVISIBLE);
        swapListener.toView.setVisibility(View.VISIBLE);
    }
}
