/*
 * Lists the view operations the security presenter calls, implemented by SecurityFragment, with
 * results returned through the supplied consumers.
 */
package app.security;

import app.base.BaseView;

import java.util.function.Consumer;

interface SecurityView extends BaseView {

    void notifyRowsChanged(int... pos);

    void showChoiceSheet(int resId, Consumer<Integer> consumer);

    void showAutoLockPicker(int currAutoLockDelay, Consumer<Integer> listener);

    void setScreenSecure(boolean enable);

    void openTwoFactorAuth();

    void enrollFingerprint(Consumer<Boolean> listener);

    void launchLockScreen(int lockType);
}
