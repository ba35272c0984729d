package transition;

import android.view.ViewGroup;

import androidx.transition.TransitionManager;

/**
 * Animates the next layout change of a view group with a transition.
 */
public final class Transitions {

    private Transitions() {
    }

    public static void beginDelayed(ViewGroup root, ViewTransition transition) {
        TransitionManager.beginDelayedTransition(root, transition);
    }
}
