/*
 * Abstract base that implements BaseView by forwarding most calls to the BaseActivity it is
 * attached to. onAttach stores that host and rejects any other context, and onDetach clears it.
 * Every method that forwards to host first checks it for null, so calls made while detached do
 * nothing and the boolean queries return false. Loading-state changes and refresh go to ViewHooks
 * instead of the host. Permission results go to RuntimePermissions, and dismissDialog dismisses
 * this object itself.
 */
package app.base;

import android.content.Context;

import androidx.annotation.NonNull;

import app.permission.RuntimePermissions;
import core.CoreActivity;

public abstract class BaseActivity2 extends CoreActivity implements BaseView {

    /**
     * The BaseActivity passed to onAttach. It is null before attach and after detach, and every
     * forwarding method below tests it.
     */
    private BaseActivity host;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Between onAttach and onDetach, host is never null; the checks below cover calls made
        // outside that window.
        if (context instanceof BaseActivity) {
            this.host = (BaseActivity) context;
        } else {
            // Any context that is not a BaseActivity fails attachment here, after super.onAttach
            // has run. This means a wrong host is caught at once rather than turning every later
            // call into a silent no-op.
            throw new IllegalArgumentException("Activity must be child of BaseActivity");
        }
    }

    @Override
    public void onDetach() {
        // Cleared before super.onDetach, so a forwarding call made during or after detach is
        // dropped rather than reaching a host that is going away.
        this.host = null;
        super.onDetach();
    }

    @Override
    public void showError(String message) {
        if (host != null) {
            host.showError(message);
        }
    }

    @Override
    public boolean isActive() {
        // Both this and isHostFinishing report false while detached, whatever state the host
        // itself is in.
        return host != null && host.isActive();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once super has handled the result, the same request code and arrays are passed to
        // RuntimePermissions with this object, so it can route the outcome.
        RuntimePermissions.onFragmentPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void setLoadingState(boolean loadingState) {
        // The host is not told about this; ViewHooks receives this view and the new state.
        ViewHooks.onLoadingChanged(this, loadingState);
    }

    @Override
    public void refresh() {
        ViewHooks.onAttachedView(this);
    }

    @Override
    public void showErrorCode(int errorCode) {
        if (host != null) {
            host.showErrorCode(errorCode);
        }
    }

    @Override
    public boolean isHostFinishing() {
        return host != null && host.isHostFinishing();
    }

    /**
     * Closes the sheet.
     */
    @Override
    public void dismissDialog() {
        // This does not go through host, so it still acts when host is null. The state-loss
        // variant avoids an exception if it runs after state has been saved.
        dismissAllowingStateLoss();
    }

    @Override
    public void hideLoading() {
        if (host != null) {
            host.hideLoading();
        }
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

    @Override
    public void setTitleRes(int titleRes) {
        if (host != null) {
            host.setTitleRes(titleRes);
        }
    }

    @Override
    public void resetState() {
        // hideLoading itself forwards to host, so an attached host gets hideLoading and then
        // resetState, in that order.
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
}
