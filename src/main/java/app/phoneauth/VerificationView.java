/*
 * Declares the operations a phone verification screen offers: switching between method list, phone
 * entry and code entry, showing field errors and waits, and starting Firebase phone verification.
 */
package app.phoneauth;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.auth.PhoneAuthProvider;

import app.base.BaseView;

public interface VerificationView extends BaseView {

    void showMethodList();

    void showCodeEntry(int resendDelay);

    void startPhoneVerification(String phoneNumber, PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks);

    void showPhoneEntry();

    void showFloodError(int waitSeconds);

    void startResendTimer(int milliseconds);

    void showPhoneError(String err);

    void showNameError(String err);

    void showCodeError(int resId);

    /**
     * The outcome arrives through the listener, not as a return value.
     */
    void verifyCredential(String code, String verificationId, OnCompleteListener<Object> listener);

    void refreshMethodList();

    void onPhoneVerified(String verifiedNumber, boolean instant, String phoneNumber, String methodName);
}
