/*
 * Contract for screens that delegate UI feedback such as errors, toasts, dialogs, loading and
 * titles, as BaseActivity2 and BaseFragment do. Extending LifecycleOwner makes every implementer
 * expose a lifecycle. Both shown implementations return false from the boolean queries when no
 * host is attached.
 */
package app.base;

import androidx.lifecycle.LifecycleOwner;

public interface BaseView extends LifecycleOwner {

    boolean isHostFinishing();

    void showError(String message);

    void dismissDialog();

    boolean isActive();

    void hideLoading();

    void setLoadingState(boolean loadingState);

    void refresh();

    void showToast(String mess);

    void showDialog(boolean cancelable, int headerStringID, int messageStringID, int type, int typeID, int typeCancel, Runnable okRunnable, Object... args);

    void close();

    void showSnackbar(String mess);

    void showConfirm(boolean cancelable, int titleStringID, int messageStringID, int typeID, int typeCancel, Runnable okRunnable);

    void setTitleRes(int titleRes);

    void resetState();

    void showInfo(String message);

    void showErrorCode(int errorCode);
}
