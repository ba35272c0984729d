/*
 * Entry screen that creates a presenter, which at once calls back navigateToRoot to open
 * RootActivity. The splash finishes as soon as it is stopped.
 */
package com.cyvevo.ondjoss.ui.splash;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import com.cyvevo.ondjoss.ui.RootActivity;

import app.base.BaseActivity;

public class SplashActivity extends BaseActivity implements SplashView {
    private SplashPresenter<SplashView> presenter;

    protected void startPresenter() {
        this.presenter.proceedToRoot();
    }

    @Override
    public void navigateToRoot(boolean animate) {
        // Starts RootActivity with a scene-transition options bundle built from this activity.
        ContextCompat.startActivity(this, new Intent(this, RootActivity.class), ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.presenter = new SplashPresenter<SplashView>(this);

        startPresenter();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop takes the splash out of the back stack, so back from the root screen
        // does not return here.
        finish();
    }
}
