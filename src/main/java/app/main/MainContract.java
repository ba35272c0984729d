package app.main;

import app.base.ThemeHost;

/**
 * What the home screen offers its presenter and its host: the main view commands, the theme
 * refresh the host activity calls, and the screen state the tabs read.
 */
interface MainContract extends MainView, ThemeHost.ThemeListener {

    boolean isDarkMode();

    boolean canGoBack();
}
