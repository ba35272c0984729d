package app.base;

import androidx.fragment.app.Fragment;

/**
 * An activity hosting screens that is told when a screen's contextual action mode ends, so it can
 * give the screen's bars their colours back.
 */
public interface FragmentHost {

    void onActionModeFinished(Fragment fragment);
}
