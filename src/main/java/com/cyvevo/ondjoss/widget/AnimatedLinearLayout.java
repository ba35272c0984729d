/*
 * A LinearLayout that hides itself by shrinking its width toward its right edge while fading out,
 * and shows itself with the reverse, each over 100 ms. fadeOut only animates while the view is
 * enabled and not GONE, and it sets GONE once the animation ends. hideImmediately sets GONE and
 * disables the view, so fadeIn then skips the animation until something re-enables it.
 */
package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;

import anim.Interpolators;

public class AnimatedLinearLayout extends LinearLayout {
  public AnimatedLinearLayout (Context context) {
    super(context);
  }

  private void runAnimation (Animation animation) {
    animation.setInterpolator(Interpolators.DEFAULT);
    // Drops any animation still attached so the new set starts from its first frame.
    clearAnimation();
    startAnimation(animation);
  }

  public void show () {
    setVisibility(VISIBLE);
  }

  public void hideImmediately () {
    setVisibility(GONE);
    setEnabled(false);
  }

  public void fadeOut () {
    if (!isEnabled() || getVisibility() == View.GONE) {
      return;
    }
    AnimationSet set = new AnimationSet(true);
    // Width scales from 1 to 0 around a pivot at the view's right edge and vertical middle, and
    // the height stays unchanged.
    set.addAnimation(new ScaleAnimation(1f, 0f, 1f, 1f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0.5f));
    set.addAnimation(new AlphaAnimation(1f, 0f));
    set.setDuration(100);
    set.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // The view stays VISIBLE during the fade and gives up its layout space only here.
        setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
    runAnimation(set);
  }

  public void fadeIn () {
    // This must be read before setVisibility below changes the state it checks.
    boolean animate = getVisibility() != VISIBLE && isEnabled();
    setVisibility(View.VISIBLE);
    if (!animate) {
      // Without animation, show runs again after 100 ms, the same length as the animated path.
      postDelayed(this::show, 100);
      return;
    }
    AnimationSet set = new AnimationSet(true);
    set.addAnimation(new ScaleAnimation(0f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0.5f));
    set.addAnimation(new AlphaAnimation(0f, 1f));
    set.setDuration(100);
    runAnimation(set);
  }
}
