/*
 * Finishes the swap for FlipListener: when the incoming view starts growing back, it hides the
 * outgoing view and shows the incoming one, reaching both through that FlipListener.
 */
package com.cyvevo.ondjoss.widget.rows;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class ReverseFlipListener extends AnimatorListenerAdapter {
    
    final FlipListener flipListener;
    
    ReverseFlipListener(FlipListener flipListener) {
        this.flipListener = flipListener;
    }
    
    @Override
    public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        
        flipListener.fromView.setVisibility(View.INVISIBLE);
        flipListener.toView.setVisibility(View.VISIBLE);
    }
}
