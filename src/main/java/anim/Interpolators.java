package anim;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

/** Shared animation curves. */
public class Interpolators {
    public static final Interpolator DEFAULT = new FastOutSlowInInterpolator();
    public static final Interpolator EASE_OUT = new DecelerateInterpolator(1.5f);
    public static final Interpolator decelerate = new DecelerateInterpolator();
    public static final Interpolator fadeInterpolator = new DecelerateInterpolator(2f);
}
