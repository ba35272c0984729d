package app.base;

/**
 * A screen that handles the back press itself before its host does.
 */
public interface BackHandler {

    /**
     * Returns true when the back press was handled; false leaves it to the host.
     */
    boolean onBackPressed();
}
