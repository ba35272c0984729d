/*
 * Runs runtime permission requests for an Activity or a Fragment through one builder. with(...)
 * wraps the host in a PermissionHost, and the builder collects callbacks, permissions and an
 * optional rationale. start() then reports everything granted at once, asks the system directly,
 * or first shows a rationale dialog. Pending requests are keyed by a random request code in the
 * static callbacks cache. The host must forward its permission reply to
 * onActivityPermissionsResult or onFragmentPermissionsResult, which look the handler up and pass
 * it the rationale flags read after the reply.
 */
package app.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.BoundedCache;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import app.util.ColorUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.Utils;

public class RuntimePermissions {
    /**
     * Handlers waiting for a system reply, keyed by request code; each get and put in this class
     * is synchronized on the cache itself.
     */
    private static final BoundedCache<Integer, PermissionResultHandler> callbacks = new BoundedCache<>(2);

    /**
     * Package-level entry points over the private helpers below; the builder and the host classes
     * call these.
     */
    static String[] getDeniedPermissions(Context context, String[] permissions) {
        return filterDenied(context, permissions);
    }

    static BoundedCache getCallbacks() {
        return callbacks;
    }

    static Intent createSettingsIntent(Context context) {
        return buildAppSettingsIntent(context);
    }

    static void requestActivityPermissions(Activity host, int requestCode, String[] denied) {
        requestPermissionsFromActivity(host, requestCode, denied);
    }

    static void requestFragmentPermissions(Fragment host, int requestCode, String[] denied) {
        requestPermissionsFromFragment(host, requestCode, denied);
    }

    /**
     * Keeps only the permissions not yet granted, in their original order; a null array yields an
     * empty one.
     */
    private static String[] filterDenied(Context context, String... permissions) {
        if (permissions == null) return new String[0];

        return Arrays.stream(permissions)
                .filter(p -> isDenied(context, p))
                .toArray(RuntimePermissions::newStringArray);
    }

    /**
     * Array constructor for toArray, so the stream yields a String[] of exactly the filtered
     * length.
     */
    private static String[] newStringArray(int value) {
        return new String[value];
    }

    private static boolean isDenied(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static Intent buildAppSettingsIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a package: URI naming this app, so the settings screen opens on this app's
        // details page.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        return intent;
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // Below Android 6.0 (API 23) permissions are granted at install, so every check passes
        // there. An empty array also passes, since allMatch is true for no elements.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        return Arrays.stream(permissions)
                .allMatch(p -> isGranted(context, p));
    }

    public static void onActivityPermissionsResult(Activity host, int requestCode, String[] permissions, int[] grantResults) {
        dispatchPermissionResult(new ActivityHost(host), requestCode, permissions, grantResults);
    }

    public static void onFragmentPermissionsResult(Fragment host, int requestCode, String[] permissions, int[] grantResults) {
        dispatchPermissionResult(new FragmentHost(host), requestCode, permissions, grantResults);
    }

    private static void dispatchPermissionResult(PermissionHost host, int requestCode, String[] permissions, int[] grantResults) {
        PermissionResultHandler callback;
        synchronized (callbacks) {
            callback = callbacks.get(requestCode);
        }

        // A request code not held in the cache is ignored, and no callback runs for it.
        if (callback == null) return;

        // For each refused permission, records whether the host would show a rationale now, after
        // the reply; granted entries stay false. handleResults compares these with the flags
        // stored before the request to choose each refusal's bucket.
        boolean[] ignoredPermissions = new boolean[permissions.length];
        for (int i = 0; i < permissions.length; i++)
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                ignoredPermissions[i] = host.shouldShowRationale(permissions[i]);

        callback.handleResults(permissions, grantResults, ignoredPermissions);
    }

    private static void requestPermissionsFromActivity(Activity host, int requestCode, String... permissions) {
        // Only still-denied permissions are sent, so the reply and handleResults see only those. A
        // null or empty input returns before any request, and then no callback runs.
        if (permissions == null || permissions.length == 0) return;

        ActivityCompat.requestPermissions(host, filterDenied(host, permissions), requestCode);
    }

    private static void requestPermissionsFromFragment(Fragment host, int requestCode, String... permissions) {
        // Also returns when the fragment has no context, as before attach or after detach; then no
        // reply and no callback arrive.
        if (permissions == null || permissions.length == 0 || host.getContext() == null) return;

        host.requestPermissions(filterDenied(host.getContext(), permissions), requestCode);
    }

    public static PermissionBuilder withActivity(Activity host) {
        return new PermissionBuilder(new ActivityHost(host));
    }

    public static PermissionBuilder withFragment(Fragment host) {
        return new PermissionBuilder(new FragmentHost(host));
    }

    /**
     * Aliases of withFragment and withActivity, chosen by the argument's static type.
     */
    public static PermissionBuilder with(Fragment host) {
        return withFragment(host);
    }

    public static PermissionBuilder with(Activity host) {
        return withActivity(host);
    }

    /**
     * Collects the request settings through chained setters that each return this; start() or
     * request() then runs the request. Several methods are aliases, so a later call to any alias
     * overwrites the value set earlier.
     */
    public static class PermissionBuilder {
        private final PermissionHost host;
        private Runnable onGranted;
        private Runnable onDenied;
        private Runnable onSettingsRequired;
        private Runnable onFinished;
        private Consumer<List<String>> onGrantedList;
        private Consumer<List<String>> onDeniedList;
        private Consumer<List<String>> onNeverAskList;
        /**
         * Must be set before start(), since hasPermissions streams this array.
         */
        private String[] permissions;
        /**
         * The rationale dialog is shown only when both this and rationaleImages are non-null.
         */
        private String rationaleMessage;
        private int[] rationaleImages;

        PermissionBuilder(PermissionHost host) {
            this.host = host;
        }

        /**
         * Reports every permission that is still denied as refused, without asking the system.
         */
        private void requestAllPermissions(PermissionResultHandler callback) {
            // Every stored flag is true here, and every second flag below is true as well. Each
            // refusal therefore lands in the handler's granted list, so onDenied runs and
            // onSettingsRequired never does. Permissions already granted are filtered out and not
            // reported.
            for (String permission : permissions)
                callback.putResult(permission, true);

            String[] denied = RuntimePermissions.getDeniedPermissions(host.getContext(), permissions);
            // -1 is never PERMISSION_GRANTED (0), so every entry counts as refused.
            int[] results = Arrays.stream(denied).mapToInt(PermissionBuilder::noRequestCode).toArray();
            boolean[] returnedRationale = new boolean[denied.length];
            Arrays.fill(returnedRationale, true);
            callback.handleResults(denied, results, returnedRationale);
        }

        /**
         * @param callback receives the outcome of the request
         *                 Registers the callback under a random request code and asks the system for the permissions
         */
        private void requestPermissions(PermissionResultHandler callback) {
            // nextInt(65434) yields 0..65433, so codes run from 100 to 65533 and stay within 16
            // bits.
            int requestCode = new SecureRandom().nextInt(65434) + 100;
            // The handler is registered before the request goes out, so it is already in the cache
            // when the reply is dispatched.
            synchronized (getCallbacks()) {
                getCallbacks().put(requestCode, callback);
            }

            // The rationale flag is read before asking; handleResults compares it with the flag
            // read after the reply.
            for (String permission : permissions)
                callback.putResult(permission, host.shouldShowRationale(permission));

            host.requestPermissions(requestCode, permissions);
        }

        private void showRationaleDialog(PermissionResultHandler callback) {
            // show() must come before the styling below, because the dialog's buttons exist only
            // once it is shown. Accepting asks the system; refusing reports every still-denied
            // permission as refused without asking.
            AlertDialog dialog = RationaleDialogBuilder.buildRationaleDialog(host.getContext(), this.rationaleMessage, this.rationaleImages)
                    .setPositiveButton(R.string._continue, (dialog1, which) -> onRationaleAccepted(callback, dialog1, which))
                    .setNegativeButton(R.string.refuse, (dialog12, which) -> onRationaleRefused(callback, dialog12, which))
                    .show();

            // Dialog width is 75% of the display width, for example 810 px on a 1080 px wide
            // screen; the height wraps the content.
            dialog.getWindow().setLayout((int) (0.75 * host.getDisplayWidth()), WindowManager.LayoutParams.WRAP_CONTENT);

            Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btn.setMinWidth(0);
            btn.setMinHeight(0);
            btn.setTextSize(13);
            btn.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn.getLayoutParams();
            params.gravity = Gravity.BOTTOM;
            params.bottomMargin = 0;
            params.topMargin = 0;
            params.rightMargin = Utils.dp(8);
            btn.setLayoutParams(params);
            btn.setTypeface(Fonts.getButtonTypeface());
            btn.setTextColor(ColorUtils.getColor(R.color.colorAccent));
            ViewCompat.setBackground(btn, KeyboardUtils.getButtonBackground(host.getContext()));

            Button negativeBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeBtn.setMinWidth(0);
            negativeBtn.setMinHeight(0);
            negativeBtn.setTextSize(13);
            negativeBtn.setPadding(0, 0, 0, 0);
            negativeBtn.setTypeface(Fonts.getButtonTypeface());
            // the negative button's own layout params are adjusted
            params = (LinearLayout.LayoutParams) negativeBtn.getLayoutParams();
            params.gravity = Gravity.BOTTOM;
            params.bottomMargin = 0;
            params.topMargin = 0;
            negativeBtn.setLayoutParams(params);
            negativeBtn.setTextColor(ColorUtils.getColor(R.color.colorAccent));
            ViewCompat.setBackground(negativeBtn, KeyboardUtils.getButtonBackground(host.getContext()));

            // The positive button's parent is taken as the button bar and its grandparent as the
            // button panel. The casts expect margin layout params on both views.
            View buttonBar = (View) btn.getParent();
            ViewGroup.MarginLayoutParams buttonBarParams = (ViewGroup.MarginLayoutParams) buttonBar.getLayoutParams();
            buttonBarParams.topMargin = 0;
            buttonBarParams.bottomMargin = 0;
            buttonBar.setLayoutParams(buttonBarParams);

            View buttonPanel = (View) btn.getParent().getParent();
            buttonPanel.setPadding(0, 0, 0, Utils.dp(8));
            ViewGroup.MarginLayoutParams buttonPanelParams = (ViewGroup.MarginLayoutParams) buttonPanel.getLayoutParams();
            buttonPanelParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            buttonPanel.setLayoutParams(buttonPanelParams);
        }

        /**
         * Reports every requested permission as granted, with all flags false. If the array is
         * non-empty, the handler's all-granted action (onGranted) runs, and onFinished always
         * follows.
         */
        private void grantAllWithoutRequest(PermissionResultHandler callback) {
            int len = this.permissions.length;
            int[] results = new int[len];
            for (int i = 0; i < len; i++)
                results[i] = PackageManager.PERMISSION_GRANTED;

            callback.handleResults(this.permissions, results, new boolean[this.permissions.length]);
        }

        /**
         * Ignores its argument and returns -1, giving requestAllPermissions one refused result per
         * entry.
         */
        private static int noRequestCode(String _unused) {
            return -1;
        }

        private void onRationaleAccepted(PermissionResultHandler callback, DialogInterface dialog, int which) {
            requestPermissions(callback);
        }

        private void onRationaleRefused(PermissionResultHandler callback, DialogInterface dialog, int which) {
            requestAllPermissions(callback);
        }

        public void start() {
            // The argument positions decide the roles. onGranted is the all-granted action,
            // onDenied runs for refusals with either flag set, and onSettingsRequired runs for
            // refusals with both flags false. The list consumers shift the same way. When neither
            // onSettingsRequired nor onNeverAskList is set, every refusal goes to onDenied.
            PermissionResultHandler callback =
                    new PermissionResultHandler(this.onGranted, this.onDenied, this.onSettingsRequired, this.onFinished,
                            this.onGrantedList, this.onDeniedList, this.onNeverAskList);

            // If everything is already granted, there is no system call and no dialog. Otherwise a
            // missing message or image array skips the rationale and asks at once. The final else
            // belongs to the inner if.
            if (this.host.hasPermissions(this.permissions))
                grantAllWithoutRequest(callback);
            else
                if (this.rationaleMessage == null || this.rationaleImages == null)
                    requestPermissions(callback);
            else
                showRationaleDialog(callback);
        }

        public PermissionBuilder setOnGranted(Runnable onGranted) {
            this.onGranted = onGranted;
            return this;
        }

        public PermissionBuilder setOnDenied(Runnable onDenied) {
            this.onDenied = onDenied;
            return this;
        }

        public PermissionBuilder setOnSettingsRequired(Runnable onSettingsRequired) {
            this.onSettingsRequired = onSettingsRequired;
            return this;
        }

        public PermissionBuilder setOnFinished(Runnable onFinished) {
            this.onFinished = onFinished;
            return this;
        }

        public PermissionBuilder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        /**
         * Replaces any runnable set with setOnSettingsRequired, and vice versa, so the last call
         * wins. The context is taken from the host when this is called.
         */
        public PermissionBuilder setSettingsMessage(String settingsMessage) {
            return this.setOnSettingsRequired(new SettingsDialogAction(host.getContext(), settingsMessage));
        }

        /**
         * Passing no icons gives an empty, non-null array, which still selects the rationale
         * dialog.
         */
        public PermissionBuilder setRationale(String message, int... icons) {
            this.rationaleImages = icons;
            this.rationaleMessage = message;
            return this;
        }

        public PermissionBuilder onGranted(Runnable onGranted) {
            return setOnGranted(onGranted);
        }

        public PermissionBuilder setDeniedMessage(String message) {
            return setSettingsMessage(message);
        }

        public void request() {
            start();
        }

        public PermissionBuilder permissions(String... permissions) {
            return setPermissions(permissions);
        }

        public PermissionBuilder rationale(String message) {
            // Uses an empty icon array rather than null, so the rationale dialog is shown with an
            // icon-free header.
            return setRationale(message, new int[0]);
        }

        public PermissionBuilder onDenied(Runnable onDenied) {
            return setOnDenied(onDenied);
        }

        public PermissionBuilder onFinish(Runnable onFinished) {
            return setOnFinished(onFinished);
        }

        public PermissionBuilder onAllGranted(Runnable onGranted) {
            return setOnGranted(onGranted);
        }

        public PermissionBuilder permission(String permission) {
            return setPermissions(permission);
        }

        public PermissionBuilder deniedMessage(String message) {
            return setDeniedMessage(message);
        }

        /** Runs the action once the request is over, granted or not. */
        public PermissionBuilder onResult(Runnable onResult) {
            return setOnFinished(onResult);
        }
    }

    /**
     * Runnable that shows a dialog whose positive button opens this app's details page in system
     * settings.
     */
    private static class SettingsDialogAction implements Runnable {
        /**
         * Held weakly because this runnable sits in a handler that the static callbacks cache can
         * keep, so it does not keep the host context reachable. Once the context is collected,
         * run() does nothing.
         */
        private final WeakReference<Context> contextRef;
        private final String message;

        SettingsDialogAction(Context context, String message) {
            this.message = message;
            this.contextRef = new WeakReference<>(context);
        }

        private static void openAppSettings(Context context, DialogInterface dialog, int which) {
            context.startActivity(RuntimePermissions.createSettingsIntent(context));
        }

        @Override
        public void run() {
            Context context = this.contextRef.get();
            if (context == null) return;

            AlertDialog d = new AlertDialog.Builder(context)
                    .setTitle(R.string.permission_required)
                    .setMessage(this.message)
                    .setPositiveButton(R.string.action_settings, (dialog, which) -> openAppSettings(context, dialog, which))
                    .setNegativeButton(android.R.string.cancel, null).show();

            KeyboardUtils.setupDialog(d, 4);
        }
    }

    /**
     * Adapts an Activity: the Activity itself is the context, and requests and rationale checks go
     * through ActivityCompat.
     */
    private static class ActivityHost extends PermissionHost {
        private Activity activity;

        ActivityHost(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Context getContext() {
            return this.activity;
        }

        @Override
        public boolean hasPermissions(String... permissions) {
            return RuntimePermissions.hasPermissions(this.activity, permissions);
        }

        @Override
        public void requestPermissions(int requestCode, String... permissions) {
            RuntimePermissions.requestActivityPermissions(this.activity, requestCode, permissions);
        }

        @Override
        public boolean shouldShowRationale(String permission) {
            return ActivityCompat.shouldShowRequestPermissionRationale(this.activity, permission);
        }
    }

    /**
     * Adapts a Fragment whose context may be null while it is not attached; then hasPermissions
     * reports false and requestPermissions does nothing.
     */
    private static class FragmentHost extends PermissionHost {
        private Fragment fragment;

        FragmentHost(Fragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public Context getContext() {
            return this.fragment.getContext();
        }

        @Override
        public boolean hasPermissions(String... permissions) {
            if (this.fragment.getContext() == null) return false;

            return RuntimePermissions.hasPermissions(this.fragment.getContext(), permissions);
        }

        @Override
        public void requestPermissions(int requestCode, String... permissions) {
            RuntimePermissions.requestFragmentPermissions(this.fragment, requestCode, permissions);
        }

        @Override
        public boolean shouldShowRationale(String permission) {
            return this.fragment.shouldShowRequestPermissionRationale(permission);
        }
    }

    /**
     * What the builder needs from its host: a context, permission checks, the system request and
     * the rationale flag. getDisplayWidth gives the width in pixels used to size the rationale
     * dialog.
     */
    private static abstract class PermissionHost {
        abstract Context getContext();

        int getDisplayWidth() {
            return getContext().getResources().getDisplayMetrics().widthPixels;
        }

        abstract boolean hasPermissions(String... permissions);

        abstract void requestPermissions(int requestCode, String... permissions);

        abstract boolean shouldShowRationale(String permission);
    }
}
