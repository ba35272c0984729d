package app.base2;

import android.animation.Animator;
import android.view.View;

/**
 * Supplies animators for a view swap.
 */
public interface AnimatorProvider {

    Animator createEnterAnimator(View outgoing, View incoming);

    /**
     * Parameter order is reversed from createEnterAnimator: incoming comes first here.
     */
    Animator createExitAnimator(View incoming, View outgoing);
}
