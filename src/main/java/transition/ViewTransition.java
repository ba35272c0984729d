package transition;

import androidx.transition.TransitionSet;

/**
 * A set of view transitions run together or one after the other.
 */
public class ViewTransition extends TransitionSet {
}
