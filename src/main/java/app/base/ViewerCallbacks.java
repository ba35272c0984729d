package app.base;

/**
 * A full-screen viewer drawn over the screen that opened it, which therefore stays shown.
 */
public interface ViewerCallbacks {
}
