/*
 * Runs the lock flow in three modes. Mode 1 sets a new PIN (lock type 0) or pattern (lock type 1):
 * it asks twice and returns the plain code through returnResult. Modes 2 and 3 hash the input with
 * MD5 and compare it with the hash stored by DataManager; mode 3 prompts only while the app is
 * marked locked. Outside mode 1, onResume starts fingerprint authentication and onPause cancels
 * it. Unlocks by code or fingerprint both go through onUnlockSuccess, which updates DataManager
 * and hands the follow-up intent to the view.
 */
package app.lock;

import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import app.notification.MessageNotifier;

import app.util.AppLog;
import app.util.SystemServices;
import app.util.Utils;

class LockPresenter extends BasePresenter<LockView> {
	/**
	 * The activity intent to open after unlocking. It may be null, and LockActivity handles that
	 * case.
	 */
	private final Intent resultIntent;
	/**
	 * 0 means PIN, 1 means pattern and -1 means none. It is changed by switchToPin,
	 * switchToPattern and promptUnlock.
	 */
	private int lockType;
	private final int mode;
	/**
	 * In mode 1, this holds the first entry awaiting confirmation. In modes 2 and 3, it holds the
	 * stored hash that input is compared against.
	 */
	private String pendingCode;
	private FingerprintManagerCompat fingerprintManager;
	private CancellationSignal cancellationSignal;
	/**
	 * Set in onPause so error and help callbacks that arrive after cancellation do not show
	 * snackbars.
	 */
	private boolean fingerprintCancelled;
	
	LockPresenter(LockView view, int mode, int lockType, Intent nextIntent) {
		super(view);
		this.mode = mode;
		this.lockType = lockType;
		this.resultIntent = nextIntent;
		this.fingerprintManager = FingerprintManagerCompat.from(AppShell.appContext);
	}
	
	private void verifyCode(String input) {
		// The error message is chosen from the stored lock type: 0 gives the PIN message and
		// anything else gives the pattern message. A failed check also vibrates for 200 ms.
		String inputHash = Utils.md5(input);
		if (!inputHash.equals(this.pendingCode)) {
			this.getView().showErrorCode(this.getDataManager().getLockType() == 0 ?
				R.string.invalid_pin : R.string.invalid_pattern);
			this.getView().shakeTitle();
			SystemServices.getVibrator().vibrate(200L);
		} else {
			this.onUnlockSuccess(false);
		}
	}
	
	/**
	 * Clearing pendingCode restarts setup. The menu offers the other type: PIN mode shows the
	 * pattern item and pattern mode shows the PIN item. With lock type -1, both items are hidden
	 * and no input is shown.
	 */
	private void refreshMode() {
		this.getView().clearInput();
		this.pendingCode = null;
		this.getView().setPinMenuVisible(this.lockType == 1);
		this.getView().setPatternMenuVisible(this.lockType == 0);
		if (this.lockType == 0) {
			this.getView().setToolbarTitle(R.string.pin_code);
			this.getView().setInstructionText(R.string.choose_your_pin);
			this.getView().showPinInput();
		} else if (this.lockType == 1) {
			this.getView().setToolbarTitle(R.string.pattern);
			this.getView().setInstructionText(R.string.choose_your_pattern);
			this.getView().showPatternInput();
		}
	}
	
	private void onUnlockSuccess(boolean isFingerPrint) {
		AppLog.logDetail("LockPresenter", "onInternalCheckSuccess: fp " + isFingerPrint);
		this.getDataManager().setAppLocked(false);
		this.getDataManager().passCodeBypassed = false;
		// Stored as whole seconds since boot. For example, an elapsedRealtime of 3,600,000 ms
		// becomes 3600.
		this.getDataManager().setLastUnlockTime((int) (
			SystemClock.elapsedRealtime() / 1000L));
		MessageNotifier.getInstance().refreshNotificationsAsync();
		this.getView().onUnlocked(this.resultIntent);
	}
	
	/**
	 * fromPassCode is true only from mode 3, which never calls showToolbar, so no toolbar title is
	 * set in that case.
	 */
	private void promptUnlock(int type, String hash, boolean fromPassCode) {
		this.lockType = type;
		this.pendingCode = hash;
		if (this.lockType == 0) {
			if (!fromPassCode) {
				this.getView().setToolbarTitle(R.string.pin_code);
			}
			this.getView().setInstructionText(R.string.enter_your_pin_to_unlock);
			this.getView().showPinInput();
		} else if (this.lockType == 1) {
			if (!fromPassCode) {
				this.getView().setToolbarTitle(R.string.pattern);
			}
			this.getView().setInstructionText(R.string.enter_your_pattern_to_unlock);
			this.getView().showPatternInput();
		}
	}
	
	void decideStartScreen() {
		if (this.mode == 1) {
			this.getView().hideLogo();
			this.getView().showToolbar();
			// A missing lock type makes the view call refresh instead of showing a setup input.
			if (this.lockType == -1) {
				this.getView().refresh();
			} else {
				this.refreshMode();
			}
		} else if (this.mode == 2) {
			this.getView().hideLogo();
			this.getView().showToolbar();
			// Unlock mode hides both switch items, so the stored lock type cannot be changed here.
			this.getView().setPinMenuVisible(false);
			this.getView().setPatternMenuVisible(false);
			int type = this.getDataManager().getLockType();
			String hash = this.getDataManager().getLockCodeHash();
			// With no stored type or an empty hash, there is nothing to check, so the screen
			// unlocks at once.
			if (type != -1 && !Utils.isBlank(hash)) {
				this.promptUnlock(type, hash, false);
			} else {
				this.getView().onUnlocked(this.resultIntent);
			}
		} else if (this.mode == 3) {
			int type = this.getDataManager().getLockType();
			String hash = this.getDataManager().getLockCodeHash();
			// Mode 3 additionally requires the locked flag. It keeps the logo and leaves the
			// toolbar hidden.
			if (type != -1 && !Utils.isBlank(hash) && this.getDataManager().isAppLocked()) {
				this.promptUnlock(type, hash, true);
			} else {
				this.getView().onUnlocked(this.resultIntent);
			}
		}
	}
	
	void switchToPattern() {
		this.lockType = 1;
		this.refreshMode();
	}
	
	void switchToPin() {
		this.lockType = 0;
		this.refreshMode();
	}
	
	void onPatternSetup(String pattern) {
		if (this.mode == 1) {
			// Patterns shorter than 4 characters are rejected before any confirmation step. For
			// example, "123" shows the error and nothing is stored.
			if (Utils.isBlank(pattern) || pattern.length() < 4) {
				this.getView().showErrorCode(R.string.pattern_should_be_at_least_4_dots_long);
				return;
			}
			
			if (Utils.isBlank(this.pendingCode)) {
				this.pendingCode = pattern;
				this.getView().setTitleAnimated(R.string.confirm_your_pattern);
				return;
			}
			// On a mismatch pendingCode is kept, so the user can retry just the confirmation.
			if (!this.pendingCode.equals(pattern)) {
				SystemServices.getVibrator().vibrate(200L);
				this.getView().showErrorCode(R.string.invalid_confirmation);
				this.getView().shakeTitle();
				return;
			}
			// The code is returned in plain form. Hashing happens only when input is checked in
			// verifyCode.
			this.getView().returnResult(this.lockType, this.pendingCode);
		} else if (this.mode == 2 || this.mode == 3) {
			this.verifyCode(pattern);
		}
	}
	
	void onPinSetup(String pin) {
		if (this.mode == 1) {
			if (Utils.isBlank(this.pendingCode)) {
				this.pendingCode = pin;
				this.getView().setTitleAnimated(R.string.confirm_your_pin);
				return;
			}
			if (!this.pendingCode.equals(pin)) {
				SystemServices.getVibrator().vibrate(200L);
				this.getView().showErrorCode(R.string.invalid_confirmation);
				this.getView().shakeTitle();
				return;
			}
			this.getView().returnResult(this.lockType, this.pendingCode);
		} else if (this.mode == 2 || this.mode == 3) {
			this.verifyCode(pin);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Fingerprint runs only outside setup mode, when enabled in DataManager and when hardware
		// is detected.
		if (this.mode != 1 && this.getDataManager().isFingerPrintEnabled()
			&& fingerprintManager.isHardwareDetected()) {
			this.getView().showFingerprintHint();
			this.cancellationSignal = new CancellationSignal();
			this.fingerprintCancelled = false;
			// Authentication runs with no crypto object, flags 0 and no handler. Cancelling the
			// signal in onPause stops it.
			fingerprintManager.authenticate(null, 0, this.cancellationSignal,
				new FingerprintManagerCompat.AuthenticationCallback() {
					@Override
					public void onAuthenticationError(int errorCode, CharSequence errorString) {
						super.onAuthenticationError(errorCode, errorString);
						if (!isFingerprintCancelled(LockPresenter.this)) {
							LockPresenter.this.getView().showSnackbar(String.valueOf(errorString));
						}
					}
					
					@Override
					public void onAuthenticationFailed() {
						super.onAuthenticationFailed();
						// A failed match shows an error without checking the cancelled flag.
						LockPresenter.this.getView().showErrorCode(R.string.unrecognized_fingerprint);
					}
					
					@Override
					public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
						super.onAuthenticationHelp(helpCode, helpString);
						if (!isFingerprintCancelled(LockPresenter.this)) {
							LockPresenter.this.getView().showSnackbar(String.valueOf(helpString));
						}
					}
					
					@Override
					public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
						super.onAuthenticationSucceeded(result);
						handleFingerprintSuccess(LockPresenter.this, true);
					}
				}, null);
		}
		
		if (this.mode != 1) {
			// This is set on every resume outside mode 1. onUnlockSuccess resets it to false.
			this.getDataManager().passCodeBypassed = true;
			// In mode 3, if a prompt was shown but the locked flag has since been cleared, the
			// screen completes as unlocked without input.
			if (this.mode == 3 && this.pendingCode != null && !DataManager.getInstance().isAppLocked()) {
				this.onUnlockSuccess(false);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		try {
			this.fingerprintCancelled = true;
			// The flag is set on every API level, but the signal is cancelled only on API 23 and
			// above.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (this.cancellationSignal != null) {
					this.cancellationSignal.cancel();
					this.cancellationSignal = null;
				}
			}
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}
	
	/**
	 * Called by the fingerprint callback to complete the unlock.
	 */
	static void handleFingerprintSuccess(LockPresenter presenter, boolean isFingerPrint) {
		presenter.onUnlockSuccess(isFingerPrint);
	}
	
	/**
	 * Read by the fingerprint callbacks to keep them silent after onPause.
	 */
	static boolean isFingerprintCancelled(LockPresenter presenter) {
		return presenter.fingerprintCancelled;
	}
}
