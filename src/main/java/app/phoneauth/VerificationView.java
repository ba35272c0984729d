package app.phoneauth;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.auth.h0_2;

import app.base.BaseView;

/**
 * Operations the verification flow calls on its screen: loading state, errors by resource id or
 * text, and the phone-auth verification steps.
 */
public interface VerificationView extends BaseView {

    void hideLoading4();

    void showHintResource(int i);

    void startPhoneVerification(String phoneNumber, h0_2.b_2 verificationCallbacks);

    void showLoading();

    void showTitleResource(int i);

    void showTextResource(int i);

    void showPhoneError(String err);

    void showNameError(String err);

    void showErrorResource(int i);

    void verifyCredential(String s, String code, OnCompleteListener<Object> listener);

    void dismissDialog3();

    void onPhoneVerified(String token, boolean instant, String phoneNumber, String accountUrl);
}
