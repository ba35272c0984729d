/*
 * Sits between the settings list and the stored preferences. It answers the adapter's state
 * queries straight from the data manager and turns row events, matched by position against the
 * adapter's ROW_ constants, into preference writes and view requests. Turning on an access code
 * takes several steps: the toggle opens a type chooser, the chosen type starts the lock screen,
 * and onLockSetupResult stores the type and an MD5 of the entered code before enabling the
 * feature. Each change is followed by notifyRowsChanged so the affected rows re-bind from stored
 * values.
 */
package app.security;

import static app.security.SecurityAdapter.ROW_AUTO_LOCK;
import static app.security.SecurityAdapter.ROW_EDIT_ACCESS_CODE;
import static app.security.SecurityAdapter.ROW_FINGERPRINT;
import static app.security.SecurityAdapter.ROW_INCOGNITO;
import static app.security.SecurityAdapter.ROW_NOTIFICATION_CONTENT;
import static app.security.SecurityAdapter.ROW_SCREENSHOTS;
import static app.security.SecurityAdapter.ROW_TWO_FACTOR;
import static app.security.SecurityAdapter.ROW_USE_ACCESS_CODE;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import app.util.Utils;

class SecurityPresenter extends BasePresenter<SecurityView>
        implements SecurityAdapter.SecurityStateSource, SecurityAdapter.SecurityActions {
    SecurityPresenter(SecurityView view) {
        super(view);
    }

    @Override
    public boolean isAccessCodeEnabled() {
        return getDataManager().isAccessCodeEnabled();
    }

    @Override
    public boolean isIncognitoKeyboardEnabled() {
        return getDataManager().isIncognitoKeyboardEnabled();
    }

    @Override
    public boolean isScreenshotAllowed() {
        return getDataManager().isScreenshotAllowed();
    }

    @Override
    public boolean isFingerprintEnabled() {
        return getDataManager().isFingerPrintEnabled();
    }

    @Override
    public boolean isNotificationContentShownOnLock() {
        return getDataManager().isDisplayNotificationContentWhenLock();
    }

    @Override
    public int getAutoLockDelay() {
        return getDataManager().getAccessCodeAutoLockDelay();
    }

    @Override
    public void onToggleChanged(boolean enable, int pos) {
        // The view receives the same allowed flag and maps it to the window's secure flag.
        if (pos == ROW_SCREENSHOTS) {
            getDataManager().setScreenshotAllowed(enable);
            getView().setScreenSecure(enable);
        } else if (pos == ROW_INCOGNITO) {
            getDataManager().setIncognitoKbEnabled(enable);
        } else if (pos == ROW_USE_ACCESS_CODE) {
            if (enable) {
                // With no stored hash or lock type, nothing is switched on here. The row is
                // re-bound to its stored off state and setup starts with the type chooser.
                if (Utils.isBlank(getDataManager().getLockCodeHash())
                        || getDataManager().getLockType() == -1) {
                    getView().notifyRowsChanged(pos);
                    getView().showChoiceSheet(R.string.access_code_type, this::onAccessCodeTypeChosen);
                    return;
                }
            } else {
                // Turning off clears the hash, lock type, fingerprint unlock, locked state and
                // bypass flag together, so a later enable has to go through setup again.
                getDataManager().setAccessCodeEnabled(false);
                getDataManager().setLockCodeHash(null);
                getDataManager().setLockType(-1);
                getDataManager().setFingerPrintEnabled(false);
                getDataManager().setAppLocked(false);
                getDataManager().passCodeBypassed = false;
            }
            // The enabled and checked states of these rows depend on the access-code flag.
            getView().notifyRowsChanged(ROW_EDIT_ACCESS_CODE, ROW_FINGERPRINT,
                    ROW_AUTO_LOCK, ROW_NOTIFICATION_CONTENT);
        } else if (pos == ROW_FINGERPRINT) {
            if (enable) {
                FingerprintManagerCompat fm = FingerprintManagerCompat.from(AppShell.appContext);
                // A first enable with no enrolled fingerprints sends the user to enrollment and
                // leaves the flag off. If the flag is already on, it is re-synced to whether any
                // fingerprints are enrolled.
                if (!getDataManager().isFingerPrintEnabled()) {
                    if (!fm.hasEnrolledFingerprints()) {
                        getView().enrollFingerprint(this::onFingerprintEnrollResult);
                    } else {
                        getDataManager().setFingerPrintEnabled(true);
                    }
                } else {
                    getDataManager().setFingerPrintEnabled(fm.hasEnrolledFingerprints());
                }
            } else {
                getDataManager().setFingerPrintEnabled(false);
            }

            // Re-binding shows the stored flag, so the switch returns to off when enrollment was
            // needed.
            getView().notifyRowsChanged(pos);
        } else if (pos == ROW_NOTIFICATION_CONTENT) {
            getDataManager().setDisplayNotificationContentWhenLock(enable);
        }
    }

    @Override
    public void onAutoLockClick(int pos) {
        if (pos == ROW_AUTO_LOCK) {
            getView().showAutoLockPicker(getDataManager().getAccessCodeAutoLockDelay(),
                    this::onAutoLockDelayChosen);
        }
    }

    @Override
    public void onEditOrTwoFactorClick(int pos) {
        if (pos == ROW_EDIT_ACCESS_CODE) {
            getView().showChoiceSheet(R.string.edit_access_code, this::onEditAccessCodeChosen);
        } else if (pos == ROW_TWO_FACTOR) {
            getView().openTwoFactorAuth();
        }
    }

    private void onFingerprintEnrollResult(Boolean success) {
        // A successful launch changes no stored state; only a failure to open settings shows an
        // error.
        if (!success) {
            getView().showErrorCode(R.string.no_fingerprint_enrolled_desc);
        }
    }

    private void onAccessCodeTypeChosen(Integer lockType) {
        // The sheet position is passed through as the lock type.
        getView().launchLockScreen(lockType);
    }

    private void onEditAccessCodeChosen(Integer id) {
        getView().launchLockScreen(id);
    }

    private void onAutoLockDelayChosen(Integer type) {
        // Inverse of the fragment's picker mapping: 0 and 1 stay as they are, 2 becomes 60, 3
        // becomes 300 and anything else 1800.
        int delay = type == 0 || type == 1 ? type : type == 2 ? 60 : type == 3 ? 300 : 1800;
        getDataManager().setAccessCodeAutoLockDelay(delay);
        // The last-unlock time is reset to the current boot-relative second whenever the delay
        // changes.
        getDataManager().setLastUnlockTime((int) (SystemClock.elapsedRealtime() / 1000L));
        getView().notifyRowsChanged(ROW_AUTO_LOCK);
    }

    void onLockSetupResult(int requestId, boolean success, Bundle data) {
        // Only results for request code 1, the lock-screen launch, are handled; unsuccessful
        // results are dropped without a message.
        if (!success || requestId != 1) return;
        int type = data.getInt("lock_activity.lock_type", -1);
        String pwd = data.getString(Intent.EXTRA_TEXT);
        // Both a lock type and a non-blank code are required; otherwise nothing is stored and an
        // error is shown.
        if (type != -1 && !Utils.isBlank(pwd)) {
            getDataManager().setLockType(type);
            // Only the MD5 of the code is stored, not the code itself.
            getDataManager().setLockCodeHash(Utils.md5(pwd));
            getDataManager().setAccessCodeEnabled(true);
            getView().notifyRowsChanged(ROW_USE_ACCESS_CODE, ROW_EDIT_ACCESS_CODE,
                    ROW_FINGERPRINT, ROW_AUTO_LOCK, ROW_NOTIFICATION_CONTENT);
        } else {
            getView().showErrorCode(R.string.error_when_process);
        }
    }
}
