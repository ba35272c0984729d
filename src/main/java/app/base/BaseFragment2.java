package app.base;

import app.base2.ContainerBaseFragment;

/**
 * Screen under an app bar whose content is one FrameLayout, filled by populateLayout.
 */
public abstract class BaseFragment2 extends ContainerBaseFragment {

    protected void applyTitle(CharSequence title) {
        setTitle(title);
    }
}
