/*
 * Shows the privacy settings as a list in a shared SettingsLayout, with a toolbar and a
 * RecyclerView filled by PrivacyAdapter. setupViews recolors the window, the toolbar title and
 * icon, the content and the system bars from ThemeColors only when ThemeHelper reports a light
 * theme. After that, ThemeHelper.applyTheme runs in every case. onScreenExit is called when the
 * screen is really closing, not on every pause.
 */
package com.cyvevo.ondjoss.ui.settings.privacy;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.cyvevo.ondjoss.base.activity.BaseActivity;
import com.cyvevo.ondjoss.ui.settings.SettingsLayout;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.WindowUtils;

public class PrivacySettingActivity extends BaseActivity implements PrivacyView {

    private SettingsLayout layout;
    private PrivacyAdapter adapter;
    private ThemeHelper themeHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layout = new SettingsLayout(this);
        setContentView(layout);

        themeHelper = new ThemeHelper(this);
        setupViews();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // isFinishing is true only when the activity is being closed, so going to the background
        // or another app does not trigger onScreenExit.
        if (isFinishing()) {
            onScreenExit();
        }
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    protected void setupViews() {
        setSupportActionBar(layout.toolbar);

        layout.toolbar.setNavigationOnClickListener(this::onBackClicked);
        ((TextView) layout.toolbar.getChildAt(1)).setTypeface(FontUtils.getDefaultTypeface());

        layout.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, item changes redraw in place without animation.
        layout.recyclerView.setItemAnimator(null);
        layout.recyclerView.setAdapter(adapter = new PrivacyAdapter());

        // The manual recoloring runs only for the light theme; with the dark theme these views
        // keep their default colors.
        if (!themeHelper.isDarkTheme()) {
            getWindow().getDecorView().setBackgroundColor(ThemeColors.get(ThemeColors.WINDOW_BACKGROUND));
            ((TextView) layout.toolbar.getChildAt(1)).setTextColor(ThemeColors.get(ThemeColors.TOOLBAR_TITLE));
            layout.contentContainer.setBackgroundColor(ThemeColors.get(ThemeColors.CONTENT_BACKGROUND));
            if (layout.toolbar.getNavigationIcon() != null) {
                // mutate gives this icon its own drawable state, so the color filter does not tint
                // other users of the same drawable.
                layout.toolbar.getNavigationIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.get(ThemeColors.NAV_ICON), PorterDuff.Mode.SRC_IN));
            }

            applyStatusBarTheme();
        }

        themeHelper.applyTheme();
    }

    private void applyStatusBarTheme() {
        // Setting the status and navigation bar colors needs API 21, and switching between light
        // and dark status bar icons needs API 23; on older versions the matching part is skipped.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ThemeColors.get(ThemeColors.STATUS_BAR));
            getWindow().setNavigationBarColor(Color.BLACK);

            if (Build.VERSION.SDK_INT >= 23) {
                if (themeHelper.isDarkTheme()) {
                    WindowUtils.setLightStatusBar(this);
                } else {
                    WindowUtils.setDarkStatusBar(this);
                }
            }
        }
    }
}
