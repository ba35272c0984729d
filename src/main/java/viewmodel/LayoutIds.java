package viewmodel;

import com.cyvevo.ondjoss.R;

/** Holds a view resource id. */
public final class LayoutIds {
    /**
     * Holds the same value as R.id.frame_container.
     */
    public static final int containerId = R.id.frame_container;
}
