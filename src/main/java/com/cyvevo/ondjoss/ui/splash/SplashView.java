/*
 * Callback the splash presenter uses to send its view to the root screen.
 */
package com.cyvevo.ondjoss.ui.splash;

import app.base.BaseView;

interface SplashView extends BaseView {
    void navigateToRoot(boolean animated);
}
