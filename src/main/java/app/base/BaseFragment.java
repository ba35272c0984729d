/*
 * Base Fragment that implements BaseView by forwarding UI requests to its hosting BaseActivity.
 * Unlike BaseActivity2, onAttach accepts any context and keeps a host only when that context is a
 * BaseActivity. Under any other activity, or while detached, each forwarding method does nothing
 * and the boolean queries return false. Loading and refresh go to ViewHooks, and permission
 * results go to RuntimePermissions. It also adds navigation, EditText and keyboard helpers, a
 * toast overload for string resources, and a preference-backed flag.
 */
package app.base;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.permission.RuntimePermissions;
import app.settings.AppPreferences;

public abstract class BaseFragment extends Fragment implements BaseView {

    /**
     * Set only in onAttach, and only when the context is a BaseActivity. Cleared in onDetach.
     */
    private BaseActivity host;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // There is no else branch, so attaching to a non-BaseActivity leaves host null without any
        // error.
        if (context instanceof BaseActivity) {
            this.host = (BaseActivity) context;
        }
    }

    @Override
    public boolean isHostFinishing() {
        return host != null && host.isHostFinishing();
    }

    @Override
    public void showError(String message) {
        if (host != null) {
            host.showError(message);
        }
    }

    @Override
    public void dismissDialog() {
        if (host != null) {
            host.dismissDialog();
        }
    }

    @Override
    public boolean isActive() {
        return host != null && host.isActive();
    }

    @Override
    public void onDetach() {
        // Cleared before super.onDetach so that calls during detach no longer reach the activity.
        this.host = null;
        super.onDetach();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The same arguments are passed on to RuntimePermissions, with this fragment, after super
        // has processed them.
        RuntimePermissions.onFragmentPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void hideLoading() {
        if (host != null) {
            host.hideLoading();
        }
    }

    @Override
    public void setLoadingState(boolean loadingState) {
        ViewHooks.onLoadingChanged(this, loadingState);
    }

    @Override
    public void refresh() {
        ViewHooks.onAttachedView(this);
    }

    @Override
    public void showToast(String mess) {
        if (host != null) {
            host.showToast(mess);
        }
    }

    @Override
    public void showDialog(boolean cancelable, int headerStringID, int messageStringID, int type, int typeID, int typeCancel, Runnable okRunnable, Object... args) {
        if (host != null) {
            host.showDialog(cancelable, headerStringID, messageStringID, type, typeID, typeCancel, okRunnable, args);
        }
    }

    @Override
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    /**
     * Protected, so only subclasses and this package can trigger the host's goBack. It does
     * nothing without a BaseActivity host.
     */
    protected void navigateBack() {
        if (host != null) {
            host.goBack();
        }
    }

    @Override
    public void showSnackbar(String mess) {
        if (host != null) {
            host.showSnackbar(mess);
        }
    }

    @Override
    public void showConfirm(boolean cancelable, int titleStringID, int messageStringID, int typeID, int typeCancel, Runnable okRunnable) {
        if (host != null) {
            host.showConfirm(cancelable, titleStringID, messageStringID, typeID, typeCancel, okRunnable);
        }
    }

    /**
     * Public counterpart that asks the host to goHome, and it also does nothing when host is null.
     */
    public void navigateHome() {
        if (host != null) {
            host.goHome();
        }
    }

    protected boolean isFeatureEnabled() {
        // The result is just the light-theme setting from AppPreferences; nothing else feeds into
        // it.
        return AppPreferences.getInstance().isUseLightTheme();
    }

    @Override
    public void setTitleRes(int titleRes) {
        if (host != null) {
            host.setTitleRes(titleRes);
        }
    }

    /**
     * Not part of BaseView; it is passed to the BaseActivity host only when one is attached.
     */
    public void attachEditText(EditText editText) {
        if (host != null) {
            host.attachEditText(editText);
        }
    }

    @Override
    public void resetState() {
        // An attached host receives hideLoading before resetState.
        hideLoading();

        if (host != null) {
            host.resetState();
        }
    }

    @Override
    public void showInfo(String message) {
        if (host != null) {
            host.showInfo(message);
        }
    }

    @Override
    public void showErrorCode(int errorCode) {
        if (host != null) {
            host.showErrorCode(errorCode);
        }
    }

    public Activity getHostActivity() {
        // This reads the fragment's activity, not the host field, so it can be non-null even when
        // host is null because the activity is not a BaseActivity.
        return getActivity();
    }

    public Context getHostContext() {
        return getContext();
    }

    public void showToast(int stringRes) {
        // The resource is resolved here through getString, which needs the fragment attached to a
        // context, and the text then goes through the String overload.
        showToast(getString(stringRes));
    }

    /** Hides the soft keyboard of the screen's window, if it is shown. */
    public void hideKeyboard() {
        // When the fragment has no activity, this check makes the call a no-op.
        if (getActivity() != null) {
            app.util.KeyboardUtils.hideActivityKeyboard(getActivity());
        }
    }
}
