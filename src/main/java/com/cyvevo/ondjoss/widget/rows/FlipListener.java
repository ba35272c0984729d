/*
 * Second half of the flip in DocumentPickerItem.animateSelection: when the outgoing view finishes
 * shrinking, it grows the incoming view to full scale over 150 ms and lets ReverseFlipListener
 * swap visibility.
 */
package com.cyvevo.ondjoss.widget.rows;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

class FlipListener extends AnimatorListenerAdapter {
    
    final View fromView;
    final View toView;
    
    FlipListener(DocumentPickerItem pickerButton,
                 View fromView, View toView) {
        this.fromView = fromView;
        this.toView = toView;
    }
    
    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        toView.animate()
              .scaleX(1f)
              .scaleY(1f)
              .setDuration(150)
              .setInterpolator(new AccelerateInterpolator())
              .setListener(new ReverseFlipListener(this))
              .start();
    }
    
    @Override
    public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        
        // While the shrink runs, the outgoing view stays visible and the incoming one stays
        // hidden.
        fromView.setVisibility(View.VISIBLE);
        toView.setVisibility(View.INVISIBLE);
    }
}
