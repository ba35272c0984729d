/*
 * Static hooks that BaseActivity2 and BaseFragment call on refresh and on loading-state changes.
 */
package app.base;

public final class ViewHooks {

    public static void onAttachedView(BaseView view) {
    }

    public static void onLoadingChanged(BaseView view, boolean loading) {
    }
}
