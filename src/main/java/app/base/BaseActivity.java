/*
 * Base activity that implements the BaseView callbacks used by screens: colored snackbars and
 * toasts, dialogs, a progress dialog, keyboard helpers and a share chooser. onCreate prepares the
 * app shell and the locale before the framework's own setup and locks most screens to portrait.
 * onResume reapplies the screenshot policy, and permission results are passed on to
 * RuntimePermissions. The only mutable state is the progress dialog, which resetState creates and
 * hideLoading cancels.
 */
package app.base;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import com.google.android.material.snackbar.Snackbar;
import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.ui.ixleza.IxlezaActivity;
import com.cyvevo.ondjoss.ui.voip.VoIPActivity;
import com.cyvevo.ondjoss.ui.voip.VoIPPermissionActivity;
import com.cyvevo.ondjoss.ui.voip.VoIPRatingActivity;

import java.util.ArrayList;
import java.util.List;

import app.permission.RuntimePermissions;
import app.util.AppLog;
import app.util.KeyboardUtils;
import app.util.ThemeColors;
import app.util.Utils;

public abstract class BaseActivity extends AppCompatActivity implements BaseView {

    private ProgressDialog progressDialog;
    /**
     * The log tag is the base class name, so messages from every subclass share it.
     */
    private final String tag = BaseActivity.class.getName();

    /**
     * Used as a dialog button listener: it dismisses first, then runs the action, so runnable must
     * not be null.
     */
    private static void dismissAndRun(Runnable runnable, DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        runnable.run();
    }

    /**
     * Same as dismissAndRun but accepts a null action, in which case the button only dismisses.
     */
    private static void dismissAndRunIfSet(Runnable runnable, DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        if (runnable != null)
            runnable.run();
    }

    /**
     * Every message is also logged at error level.
     */
    private void showColoredSnackbar(String message, int color) {
        // Anchored to the activity's content root with a long duration; the text color is set on
        // the snackbar's own text view before it shows.
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(color);
        snackbar.show();
        Log.e(tag, "ShowSnackBar: " + message);
    }

    @Override
    public boolean isHostFinishing() {
        return isFinishing();
    }

    @Override
    public void showError(String message) {
        try {
            // The message string is opened as a URI in a Custom Tab, whose toolbar color follows
            // the light-theme setting.
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(DataManager.getInstance().isLightThemeEnabled() ? ThemeColors.accentColor : ThemeColors.getThemeColor(ThemeColors.colorKeyTitle));

            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(this, Uri.parse(message));
        } catch (Exception e) {
            // If the Custom Tab cannot launch, a plain VIEW intent is tried, and if that also
            // fails a no-app message is shown; the first exception is logged in both cases.
            try {
                startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse(message)));
            } catch (Exception ignored) {
                showErrorCode(R.string.no_app_found_for_that);
            }
            AppLog.logException(e);
        }
    }

    public void goHome() {
        KeyboardUtils.forceShowKeyboard(this);
    }

    @Override
    public void dismissDialog() {
        KeyboardUtils.hideActivityKeyboard(this);
    }

    @Override
    public boolean isActive() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return isDestroyed();
        }
        return isFinishing();
    }

    protected void initAppShell() {
        AppShell.ensureInitialized();
    }

    public void attachEditText(EditText editText) {
        KeyboardUtils.showKeyboard(editText, this);
    }

    @Override
    public void hideLoading() {
        // Cancels only a dialog that is still showing; a null or already closed dialog is ignored.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }

    }

    @Override
    public void setLoadingState(boolean loading) {
        ViewHooks.onLoadingChanged(this, loading);
    }

    @Override
    public void refresh() {
        ViewHooks.onAttachedView(this);
    }

    @Override
    public void showToast(String message) {
        // Any progress dialog is closed first; a null message becomes the generic error string,
        // shown in red.
        hideLoading();
        showColoredSnackbar(message == null ? getString(R.string.error_occur) : message, Color.RED);
    }

    @Override
    public void showDialog(boolean cancelable, int count, int res, int pluralRes, int confirmRes, int cancelRes, Runnable runnable, Object... formatArgs) {
        // The message is the plural form chosen by count, filled with formatArgs. The title is set
        // only for a nonzero res, the cancel button only closes, and the confirm button dismisses
        // and then runs runnable, which must be non-null.
        AlertDialog.Builder builder = DialogBuilder.create(this).setMessage(KeyboardUtils.formatText(getResources().getQuantityString(pluralRes, count, formatArgs),
                2)).setNegativeButton(cancelRes, null).setCancelable(cancelable);
        if (res != 0) {
            builder.setTitle(res);
        }
        builder.setPositiveButton(confirmRes, (dialogInterface, which) -> dismissAndRun(runnable, dialogInterface, which)).show();
    }

    @Override
    public void close() {
        String string = getString(R.string.invite_text);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra("from_od", true);
        intent.putExtra(Intent.EXTRA_TEXT, string);
        List<Intent> targetedShareIntents = new ArrayList<>();
        PackageManager packageManager = getPackageManager();
        // Lists every activity that accepts a plain-text share; entries from this app's own
        // package are skipped so the text is not sent back to it.
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(intent, 0);
        if (!resInfo.isEmpty()) {
            Intent targetedShareIntent;
            for (ResolveInfo info : resInfo) {
                if (!info.activityInfo.packageName.equalsIgnoreCase(getPackageName())) {
                    targetedShareIntent = new Intent(Intent.ACTION_SEND);
                    targetedShareIntent.setType("text/plain");
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, string);
                    targetedShareIntent.putExtra("from_od", true);
                    targetedShareIntent.setPackage(info.activityInfo.packageName);
                    targetedShareIntents.add(targetedShareIntent);
                }
            }
        }
        // The first targeted intent becomes the chooser's main target and the rest are offered as
        // initial intents; for example, three matches with one from this app give one main intent
        // plus one extra. With no matches, or only this app's, a no-app message is shown.
        if (!resInfo.isEmpty() && !targetedShareIntents.isEmpty()) {
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0),
                    getString(R.string.invite_through));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[0]));
            startActivity(chooserIntent);
        } else {
            showErrorCode(R.string.no_app_found_for_that);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ensureInitialized runs before initAppShell, so the shell is ready even when a subclass
        // overrides initAppShell without calling it; both steps and the locale step run before
        // super.onCreate.
        AppShell.ensureInitialized();
        initAppShell();
        LocaleHelper.applyLocale(this);
        super.onCreate(savedInstanceState);

        // Every screen except these four activity types is locked to portrait.
        if (!(this instanceof VoIPActivity) && !(this instanceof VoIPRatingActivity)
                && !(this instanceof VoIPPermissionActivity) && !(this instanceof IxlezaActivity)) {
            // A failed orientation request is only reported, and creation continues either way.
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                AppLog.logException(e);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button acts as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs after the framework's handling, passing the result with this activity to
        // RuntimePermissions.
        RuntimePermissions.onActivityPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        // FLAG_SECURE blocks screenshots and screen recording of this window; checking on each
        // resume applies a changed preference when the user returns.
        if (!DataManager.getInstance().isScreenshotAllowed()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        super.onResume();
    }

    @Override
    public void showSnackbar(String message) {
        // Null messages are dropped; others show as a short toast.
        if (message == null) {
            return;
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showConfirm(boolean cancelable, int titleRes, int messageRes, int buttonRes, int extraButtonRes, Runnable runnable) {
        // The neutral button appears only for a nonzero extraButtonRes and only closes the dialog,
        // and the title appears only for a nonzero titleRes. The action is tied to the negative
        // button and may be null.
        AlertDialog.Builder builder = DialogBuilder.create(this).setMessage(messageRes).setCancelable(cancelable);
        if (extraButtonRes != 0) {
            builder.setNeutralButton(extraButtonRes, null);
        }
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        builder.setNegativeButton(buttonRes, (dialogInterface, which) -> dismissAndRunIfSet(runnable, dialogInterface, which)).show();
    }

    @Override
    public void setTitleRes(int resId) {
        showToast(getString(resId));
    }

    public void overridePendingSlide() {
        // Takes effect for the transition started or finished just before this call.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    public void resetState() {
        // Clears any existing loading dialog and the keyboard, then keeps the dialog from
        // Utils.showProgressDialog so hideLoading can cancel it later.
        hideLoading();
        dismissDialog();
        progressDialog = Utils.showProgressDialog(this);
    }

    @Override
    public void showInfo(String message) {
        hideLoading();
        // Same path as showToast, but the text is green.
        showColoredSnackbar(message == null ? getString(R.string.error_occur) : message, Color.GREEN);
    }

    @Override
    public void showErrorCode(int resId) {
        // Resolves the resource and shows it through showSnackbar.
        showSnackbar(getString(resId));
    }

    public void goBack() {
        onBackPressed();
    }

    /**
     * Called before this activity shows another screen: the keyboard of the current one closes.
     */
    public void prepareForNavigation() {
        KeyboardUtils.hideActivityKeyboard(this);
    }
}
