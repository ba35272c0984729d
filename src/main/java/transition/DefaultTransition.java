package transition;

import androidx.transition.ChangeBounds;
import androidx.transition.Fade;

/**
 * Fades out what leaves, moves and resizes what stays, then fades in what comes.
 */
public class DefaultTransition extends ViewTransition {

    public DefaultTransition() {
        setOrdering(ORDERING_SEQUENTIAL);
        addTransition(new Fade(Fade.OUT)).addTransition(new ChangeBounds()).addTransition(new Fade(Fade.IN));
    }
}
