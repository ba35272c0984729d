/*
 * Declares what the phone sign-in screen must offer its caller: country selection, loading and
 * progress display, phone and code errors, starting Firebase phone verification with state
 * callbacks, credential sign-in reported through an OnCompleteListener, code-entry and countdown
 * control, and navigation to two-factor, terms or home. Extending LifecycleOwner lets callers tie
 * work to the screen's lifecycle.
 */
package app.phone;

import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.auth.PhoneAuthProvider;

import app.countrypicker.Country;

import app.base.BaseView;

interface PhoneVerificationView extends BaseView, LifecycleOwner {

    void openCountryPicker();

    void hideLoading();

    void showPhoneError();

    void startPhoneVerification(String phoneNumber, PhoneAuthProvider.OnVerificationStateChangedCallbacks resendingToken);

    void openTwoFactor(String message);

    void runOnMainThread(Runnable task);

    void signInWithCredential(String code, String phoneNumber, OnCompleteListener<Object> listener);

    void hideKeyboard();

    void setProgressVisible(boolean visible);

    void onCodeSent(String verificationId, boolean shouldRestoreState, int resendTimeout);

    void clearCodeInput();

    void showTermsDialog();

    void showInvalidCode();

    void showRetryDelay(int time);

    void onVerificationFailed();

    void cancelCountdown();

    void setCountry(Country country);

    void restartCountdown(int duration);

    void openHome();
}
