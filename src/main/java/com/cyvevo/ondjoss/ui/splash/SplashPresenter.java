/*
 * Presenter whose one action tells its attached view to open the root screen, passing false.
 */
package com.cyvevo.ondjoss.ui.splash;

import com.cyvevo.ondjoss.ui.base.BasePresenter;

class SplashPresenter<V extends SplashView> extends BasePresenter<V> {
    SplashPresenter(V view) {
        super(view);
    }

    public void proceedToRoot() {
        ((SplashView) getView()).navigateToRoot(false);
    }
}
