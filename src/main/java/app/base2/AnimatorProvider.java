package app.base2;

import android.animation.Animator;
import android.view.View;

/**
 * Supplies animators for a view swap.
 */
public interface AnimatorProvider {

    Animator createForwardAnimator(View outgoing, View incoming);

    /**
     * Parameter order is reversed from createForwardAnimator: incoming comes first here.
     */
    Animator createBackwardAnimator(View incoming, View outgoing);
}
