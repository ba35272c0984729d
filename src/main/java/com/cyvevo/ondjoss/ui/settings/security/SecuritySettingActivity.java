/*
 * Shows the security settings as a list in a shared SettingsLayout, with SecurityPresenter passed
 * as both arguments of the adapter. The activity implements SecurityView: it toggles FLAG_SECURE,
 * refreshes single rows, and opens the lock screen, the system fingerprint settings, a lock-type
 * menu and an auto-lock delay picker. Results from the lock screen return through onActivityResult
 * and are forwarded to the presenter. Light-theme recoloring works as on the privacy screen, but
 * with the presenter deciding the theme.
 */
package com.cyvevo.ondjoss.ui.settings.security;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.MenuBottomSheet;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.NumberPickerDialog;
import com.cyvevo.ondjoss.base.activity.BaseActivity;
import com.cyvevo.ondjoss.ui.lock.LockActivity;
import com.cyvevo.ondjoss.ui.settings.SettingsLayout;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.WindowUtils;

public class SecuritySettingActivity extends BaseActivity implements SecurityView {

    private SettingsLayout layout;
    private SecurityAdapter adapter;
    private SecurityPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layout = new SettingsLayout(this);
        setContentView(layout);

        presenter = new SecurityPresenter(this);
        setupViews();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // onScreenExit is paired with the onScreenEnter call made when the lock screen is opened,
        // and runs only when this screen is finishing.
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
        layout.recyclerView.setItemAnimator(null);
        // The presenter is passed twice, once for each argument SecurityAdapter takes.
        layout.recyclerView.setAdapter(adapter = new SecurityAdapter(presenter, presenter));

        if (!presenter.isDarkTheme()) {
            getWindow().getDecorView().setBackgroundColor(ThemeColors.get(ThemeColors.WINDOW_BACKGROUND));
            ((TextView) layout.toolbar.getChildAt(1)).setTextColor(ThemeColors.get(ThemeColors.TOOLBAR_TITLE));
            layout.contentContainer.setBackgroundColor(ThemeColors.get(ThemeColors.CONTENT_BACKGROUND));
            if (layout.toolbar.getNavigationIcon() != null) {
                layout.toolbar.getNavigationIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.get(ThemeColors.NAV_ICON), PorterDuff.Mode.SRC_IN));
            }

            applyStatusBarTheme();
        }
    }

    private void applyStatusBarTheme() {
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ThemeColors.get(ThemeColors.STATUS_BAR));
            getWindow().setNavigationBarColor(Color.BLACK);

            if (Build.VERSION.SDK_INT >= 23) {
                if (presenter.isDarkTheme()) {
                    WindowUtils.setLightStatusBar(this);
                } else {
                    WindowUtils.setDarkStatusBar(this);
                }
            }
        }
    }

    @Override
    public void setSecureFlag(boolean secure) {
        // A false argument adds FLAG_SECURE, which blocks screenshots and display on non-secure
        // screens; true clears it.
        if (!secure) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public void refreshItems(int... positions) {
        // Each notify call is posted to the list's message queue, so it runs after the current
        // pass instead of while the list may be in layout; an empty argument posts nothing.
        for (int position : positions) {
            layout.recyclerView.post(() -> adapter.notifyItemChanged(position));
        }
    }

    @Override
    public void openLockScreen(int lockType) {
        // The lock screen gets request type 1 and the chosen lock type, and is started with
        // request code 1; its result comes back to onActivityResult below and is forwarded to the
        // presenter.
        Intent intent = new Intent(this, LockActivity.class);

        Bundle args = new Bundle();
        args.putInt("lock_activity.extra_request_type", 1);
        args.putInt("lock_activity.lock_type", lockType);
        intent.putExtras(args);

        startActivityForResult(intent, 1);
        onScreenEnter();
    }

    @Override
    public void openFingerprintSettings(e.a.a.e.b<Boolean> callback) {
        // API 28 and later open fingerprint enrollment directly, and API 23 to 27 open the general
        // security settings. Below 23 the intent stays null and the callback is never called. The
        // callback gets true if startActivity returned and false if it threw.
        Intent intent = null;
        if (Build.VERSION.SDK_INT >= 28) {
            intent = new Intent("android.settings.FINGERPRINT_ENROLL");
        } else if (Build.VERSION.SDK_INT >= 23) {
            intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        }

        if (intent != null) {
            try {
                startActivity(intent);
                callback.a(true);
            } catch (Exception e) {
                callback.a(false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void showLockMenu(int selectedItem, e.a.a.e.b<Integer> callback) {
        // The menu comes from the security_set_sheet_dialog menu resource; the callback is handed
        // to the sheet unchanged, and the current selection is passed to setTitle.
        MenuBottomSheet menu = new MenuBottomSheet(this, R.menu.security_set_sheet_dialog);
        menu.setCallback(callback);
        menu.setTitle(selectedItem);
        menu.show();
    }

    @Override
    public void showAutoLockPicker(int lockAfterSeconds, e.a.a.e.b<Integer> callback) {
        NumberPickerDialog dialog = new NumberPickerDialog(this);
        dialog.setMinValue(0);
        dialog.setMaxValue(4);

        // Maps seconds to a picker index: 0→0, 1→1, 60→2, 300→3 and 1800→4. Any other value also
        // lands on 4, so 300 shows index 3 and 120 shows index 4.
        int value = 4;
        if (lockAfterSeconds == 0) value = 0;
        else if (lockAfterSeconds == 1) value = 1;
        else if (lockAfterSeconds == 60) value = 2;
        else if (lockAfterSeconds == 5 * 60) value = 3;
        else if (lockAfterSeconds == 30 * 60) value = 4;
        dialog.setValue(value);
        dialog.setFormatter(this::formatLockDelay);

        androidx.appcompat.app.b.a builder = DialogBuilder.create(this);
        builder.z(R.string.auto_lock);
        builder.C(dialog);
        // The listener on the Done button reports the picker index (0 to 4), not seconds, to the
        // callback.
        builder.t(R.string.done, (dialogInterface, i) -> {
            callback.a(dialog.getValue());
        });

        builder.D();
    }

    /**
     * Turns a picker index into its label: index 3 uses the plural form with a count of 5 ("after
     * 5 minutes"). Any index other than 0 to 3 gets the 30-minute label.
     */
    private String formatLockDelay(int index) {
        if (index == 0) {
            return getString(R.string.disabled);
        } else if (index == 1) {
            return getString(R.string.enabled);
        } else if (index == 2) {
            return getResources().getQuantityString(R.plurals.after_d_minute_s, 1, 1);
        } else if (index == 3) {
            return getResources().getQuantityString(R.plurals.after_d_minute_s, 5, 5);
        } else {
            return getResources().getQuantityString(R.plurals.after_d_minute_s, 30, 30);
        }
    }
}
