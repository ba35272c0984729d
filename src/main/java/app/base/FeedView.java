package app.base;

/**
 * A home tab with a scrolling list. Tapping its tab again brings the list back to the top.
 */
public interface FeedView extends TabReselectListener {

    void scrollToTop();

    @Override
    default void onTabReselected() {
        scrollToTop();
    }
}
