/*
 * Fades views in and out with alpha animations and holds three shared interpolators. Each fade
 * builds an AlphaAnimation in createAlphaAnimation and hands it to showWithAnimation or
 * hideWithAnimation. Both skip the animation when the view already has the target visibility, and
 * hiding reports completion through a future.
 */
package app.util;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import anim.Interpolators;

import com.cyvevo.ondjoss.components.AnimationListenerAdapter;

import futures.ListenableFuture;
import futures.SettableFuture;

public final class ViewAnimations {
	public static final DecelerateInterpolator decelerateInterpolator;
	public static final AccelerateInterpolator accelerateInterpolator;
	public static final OvershootInterpolator overshootInterpolator;

	/**
	 * Its body is empty; calling it only loads the class, which runs the static block that builds
	 * the interpolators.
	 */
	public static void prepare() {}

	public static void fadeIn(View view, int duration) {
		showWithAnimation(view, createAlphaAnimation(0.0F, 1.0F, duration, 0));
	}

	public static void fadeInWithDelay(View view, int duration, int delay) {
		showWithAnimation(view, createAlphaAnimation(0.0F, 1.0F, duration, delay));
	}

	public static ListenableFuture<Boolean> fadeOut(View view, int duration) {
		return fadeOutWithVisibility(view, duration, View.GONE);
	}

	public static ListenableFuture<Boolean> fadeOutWithVisibility(View view, int duration, int visibility) {
		return hideWithAnimation(view, createAlphaAnimation(1.0F, 0.0F, duration, 0), visibility);
	}

	public static void showWithAnimation(View view, Animation animation) {
		view.clearAnimation();

		// An already visible view keeps its state and does not animate, though any running
		// animation was still cleared first.
		if (view.getVisibility() == View.VISIBLE) {
			return;
		}

		view.clearAnimation();
		animation.reset();
		animation.setStartTime(0);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(animation);
	}

	public static ListenableFuture<Boolean> hideWithAnimation(View view, Animation anim, int visibility) {
		final SettableFuture<Boolean> result = new SettableFuture<>();

		view.clearAnimation();
		// If the view already has the target visibility, the future completes at once with true
		// and nothing animates.
		if (view.getVisibility() == visibility) {
			result.set(Boolean.TRUE);
		} else {
			view.clearAnimation();
			anim.reset();
			anim.setStartTime(0);
			// Apply the target visibility and complete the future once the animation ends
			anim.setAnimationListener(new AnimationListenerAdapter() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// Visibility changes only at the end, so the view stays shown while fading;
					// fadeOut passes GONE.
					view.setVisibility(visibility);
					result.set(Boolean.TRUE);
					// The listener detaches itself so a reused animation does not fire it again.
					animation.setAnimationListener(null);
				}
			});

			view.startAnimation(anim);
		}

		return result;
	}

	private static Animation createAlphaAnimation(float from, float to, int duration, int offset) {
		Animation animation = new AlphaAnimation(from, to);
		animation.setInterpolator(Interpolators.fadeInterpolator);
		// offset delays the start and duration sets the length, both in milliseconds; fadeIn
		// passes offset 0.
		animation.setStartOffset(offset);
		animation.setDuration(duration);
		return animation;
	}

	static {
		decelerateInterpolator = new DecelerateInterpolator();
		accelerateInterpolator = new AccelerateInterpolator();
		overshootInterpolator = new OvershootInterpolator();
	}

}
