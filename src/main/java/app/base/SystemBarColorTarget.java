package app.base;

/**
 * A screen's root view that draws the backgrounds behind the status and navigation bars.
 */
public interface SystemBarColorTarget {

    void setStatusBarColor(int color);

    void setNavigationBarColor(int color);
}
