package app.phoneauth;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.auth.PhoneAuthProvider;

import app.base.BaseView;

/**
 * Operations the verification flow calls on its screen: loading state, errors by resource id or
 * text, and the phone-auth verification steps.
 */
public interface VerificationView extends BaseView {

    void showMethodList();

    void showHintResource(int i);

    void startPhoneVerification(String phoneNumber, PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks);

    void showLoading();

    void showTitleResource(int i);

    void showTextResource(int i);

    void showPhoneError(String err);

    void showNameError(String err);

    void showErrorResource(int i);

    void verifyCredential(String s, String code, OnCompleteListener<Object> listener);

    void refreshMethodList();

    void onPhoneVerified(String token, boolean instant, String phoneNumber, String accountUrl);
}
