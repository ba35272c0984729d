package app.base;

/**
 * An activity that switches the app theme and tells one registered screen to restyle itself.
 */
public interface ThemeHost {

    interface ThemeListener {
        void updateThemeState();
    }

    void setThemeListener(ThemeListener listener);
}
