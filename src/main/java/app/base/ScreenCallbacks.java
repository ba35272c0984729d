package app.base;

import androidx.core.view.WindowInsetsCompat;

/**
 * What a screen tells its host about the system bars, and how it takes the window insets.
 */
public interface ScreenCallbacks {

    boolean isStatusBarLight();

    boolean isNavigationBarLight();

    void applyWindowInsets(WindowInsetsCompat windowInsets);
}
