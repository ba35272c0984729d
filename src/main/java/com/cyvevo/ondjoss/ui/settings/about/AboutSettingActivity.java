/*
 * Shows the about screen: a list from AboutModel inside a programmatic SettingsLayout with a
 * toolbar. onCreate builds the layout and the model, then setupViews attaches the adapter and, in
 * light mode only, applies theme colours to the window, title, container, navigation icon and
 * system bars. Every resume posts a refresh of the adapter, and a pause that ends the activity
 * plays the exit animation.
 */
package com.cyvevo.ondjoss.ui.settings.about;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.cyvevo.ondjoss.core.base.BaseActivity;
import com.cyvevo.ondjoss.ui.settings.SettingsLayout;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.WindowUtils;

public class AboutSettingActivity extends BaseActivity implements AboutView {
    private SettingsLayout layout;

    private AboutAdapter adapter;
    private AboutModel model;

    private void refreshAdapter() {
        adapter.refresh();
    }

    private void onNavigationClick(View v) {
        onBackPressed();
    }

    /**
     * The status bar and navigation bar colours need API 21, and switching the status bar
     * appearance needs API 23.
     */
    private void applySystemBarStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeColors.resolveColor(ThemeColors.statusBar));
            getWindow().setNavigationBarColor(Color.BLACK);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (model.isDarkMode()) WindowUtils.setLightStatusBar(this);
                else WindowUtils.setDarkStatusBar(this);
            }
        }
    }

    protected void setupViews() {
        // The title TextView is taken as the toolbar's child at index 1, here and in the
        // light-mode styling; any other child order throws ClassCastException or
        // NullPointerException.
        setSupportActionBar(layout.toolbar);
        layout.toolbar.setNavigationOnClickListener(this::onNavigationClick);
        ((TextView) layout.toolbar.getChildAt(1)).setTypeface(FontUtils.getTypeface());

        layout.list.setLayoutManager(new LinearLayoutManager(this));
        layout.list.setBackgroundColor(ThemeColors.resolveColor(ThemeColors.background));
        // With no item animator, the refresh on each resume redraws rows without change
        // animations.
        layout.list.setItemAnimator(null);
        // The same model is passed as both constructor arguments of the adapter.
        layout.list.setAdapter(adapter = new AboutAdapter(model, model));

        if (!model.isDarkMode()) {
            getWindow().getDecorView().setBackgroundColor(ThemeColors.resolveColor(ThemeColors.background));
            ((TextView) layout.toolbar.getChildAt(1)).setTextColor(ThemeColors.resolveColor(ThemeColors.titleText));
            layout.container.setBackgroundColor(ThemeColors.resolveColor(ThemeColors.scrim));

            // mutate() gives this screen its own copy of the icon drawable, so the tint does not
            // spread to other users of the same drawable.
            if (layout.toolbar.getNavigationIcon() != null) {
                layout.toolbar.getNavigationIcon().mutate()
                        .setColorFilter(new PorterDuffColorFilter(ThemeColors.resolveColor(ThemeColors.navIcon), PorterDuff.Mode.SRC_IN));
            }

            applySystemBarStyle();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is built first because setupViews reads its toolbar, list and container, and
        // it also needs the model.
        setContentView((layout = new SettingsLayout(this)));
        model = new AboutModel(this);
        setupViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The exit animation plays only when the activity is really finishing, not when it is
        // merely covered by another screen.
        if (isFinishing()) finishAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The refresh is posted so it runs after the current frame, and it repeats each time the
        // screen returns to the foreground.
        layout.list.post(this::refreshAdapter);
    }
}
