package transition;

import android.view.ViewGroup;

/**
 * Runs a transition on the next layout change of a view group.
 */
public final class TransitionRunner {

    private TransitionRunner() {
    }

    public static void beginDelayed(ViewGroup root, ViewTransition transition) {
        Transitions.beginDelayed(root, transition);
    }
}
