package app.base;

/**
 * A tab screen that reacts when its tab is tapped again while already selected.
 */
public interface TabReselectListener {
    void onTabReselected();
}
