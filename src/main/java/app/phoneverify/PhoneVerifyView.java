/*
 * Declares what the change-number screen must provide for PhoneVerifyPresenter: ways to show each
 * result and error state, the resend timer, and two Firebase entry points whose results come back
 * through the listener arguments.
 */
package app.phoneverify;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.auth.PhoneAuthProvider;

import app.base.BaseView;
import app.countrypicker.Country;

public interface PhoneVerifyView extends BaseView {

    void showCountry(Country c);

    void showBadCode();

    void showPhoneNumber(String phoneNumber);

    void showCodeExpired();

    void showUserExists();

    void showSamePhone();

    void showInvalidPhone();

    void showBanned();

    void showFloodWait(int timeout);

    void showVerified();

    void openCountryPicker();

    /**
     * Receives 60000, a flood timeout times 1000, or -1 from the presenter.
     */
    void showTimer(int milliseconds);

    void showCodeSent(String phone, boolean canResend, int frequency);

    void setContinueEnabled(boolean enabled);

    void restartApp();

    void verifyPhoneNumber(String phone, PhoneAuthProvider.OnVerificationStateChangedCallbacks listener);

    void showResendButton();

    void confirmEditNumber(Runnable callback);

    void signInWithCredential(String code, String verificationId, OnCompleteListener<Object> listener);
}
