package app.phone;

import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import java.util.ArrayList;

import app.chat.message.User;
import app.countrypicker.Country;
import app.settings.AppPreferences;
import app.util.AppLog;
import app.util.Utils;
import app.wire.QuadTextValue;
import auth.requests.AuthResult;
import auth.requests.FirebaseAuthResult;
import auth.requests.PhoneCodeSent;
import auth.requests.ResendCodeRequest;
import db.cache.ChatStore;
import rpc.RpcError;
import sessionmanager.NetworkManager;

/**
 * Sign-in by phone number. The server is asked for a code (PhoneCodeSent, then
 * ResendCodeRequest); its answer either carries a code hash (the server sent the code) or asks
 * for Firebase verification (FirebaseAuthResult). The entered code always goes to the server
 * (QuadTextValue), which answers the user or one of BAD_CODE, CODE_EXPIRED, FLOOD_, BANNED or a
 * TFA error for the two-factor step.
 */
public class PhoneVerificationPresenter<V extends PhoneVerificationView> extends BasePresenter<V> {

    /** Codes the server sends have six digits; a code is checked once it is complete. */
    static final int CODE_LENGTH = 6;
    /** Milliseconds before another code may be asked for. */
    static final int RESEND_TIMEOUT = 60 * 1000;

    private Country country;
    private String typedNumber;
    private String phoneNumber;
    private String codeHash;
    private String verificationId;
    private boolean phoneRegistered;
    private boolean checking;

    public PhoneVerificationPresenter(V view) {
        super(view);
    }

    public void start() {
        // The country of the SIM or locale; the picker can change it.
        Country detected = Country.findByIsoCode(Utils.getCountryCode(),
                !getDataManager().getCurrentSelectedLang().equalsIgnoreCase("fr"));
        if (detected != null) {
            setCountry(detected);
        }
    }

    public void saveState(Bundle out) {
        out.putParcelable("pv:country", country);
        out.putString("pv:typed", typedNumber);
        out.putString("pv:phone", phoneNumber);
        out.putString("pv:hash", codeHash);
        out.putString("pv:verification_id", verificationId);
        out.putBoolean("pv:registered", phoneRegistered);
    }

    public void restoreState(Bundle in) {
        country = in.getParcelable("pv:country");
        typedNumber = in.getString("pv:typed");
        phoneNumber = in.getString("pv:phone");
        codeHash = in.getString("pv:hash");
        verificationId = in.getString("pv:verification_id");
        phoneRegistered = in.getBoolean("pv:registered");
    }

    private void setCountry(Country c) {
        country = c;
        getView().setCountry(c);
        onNumberEdited(typedNumber);
    }

    public void onCountryClick() {
        getView().openCountryPicker();
    }

    /** Result of the country picker (request 1). */
    public void onResult(int requestCode, int resultCode, Bundle data) {
        if (requestCode != 1 || resultCode != -1 || data == null) {
            return;
        }
        Country picked = data.getParcelable("country.picker");
        if (picked != null) {
            setCountry(picked);
        }
    }

    public void saveNumber(String number) {
        typedNumber = number;
    }

    public void onNumberEdited(String number) {
        typedNumber = number;
        getView().setProgressVisible(country != null && !Utils.isBlank(number));
    }

    public void onContinue(String number) {
        if (country == null || Utils.isBlank(number)) {
            getView().showPhoneError();
            return;
        }
        typedNumber = number;
        phoneNumber = "+" + country.getPhonePrefix() + number.replaceAll("[^0-9]", "");
        codeHash = null;
        verificationId = null;
        PhoneCodeSent request = new PhoneCodeSent();
        request.phone = phoneNumber;
        sendCode(request, false);
    }

    public void onResendRequested() {
        if (phoneNumber == null) {
            return;
        }
        ResendCodeRequest request = new ResendCodeRequest();
        request.phone = phoneNumber;
        request.codeHash = codeHash;
        sendCode(request, true);
    }

    public void onCountdownFinished() {
        // The resend link shows once the wait is over.
        getView().hideKeyboard();
    }

    public void onWrongNumberRequested() {
        getView().runOnMainThread(this::backToNumber);
    }

    private void backToNumber() {
        NetworkManager.getInstance().postCancelRequestsForGuid(requestGuid);
        getView().cancelCountdown();
        getView().clearCodeInput();
        getView().hideLoading();
        codeHash = null;
        verificationId = null;
        checking = false;
    }

    private void sendCode(PhoneCodeSent request, boolean resend) {
        getView().resetState();
        bindRequest(getDataManager().performRPCRequest(request,
                (AuthResult result, RpcError error) -> Utils.post(() -> onCodeRequested(result, error, resend))));
    }

    private void onCodeRequested(AuthResult result, RpcError error, boolean resend) {
        getView().hideLoading();
        if (error != null) {
            showSendError(error, resend);
            return;
        }
        phoneRegistered = result.phoneRegistered;
        if (result.e164 != null) {
            phoneNumber = result.e164;
        }
        if (result instanceof FirebaseAuthResult) {
            codeHash = null;
            startFirebaseVerification(resend);
        } else {
            codeHash = result.codeHash;
            getDataManager().setSentCodeHash(codeHash);
            showCodeScreen(resend);
        }
    }

    private void showCodeScreen(boolean resend) {
        if (resend) {
            getView().restartCountdown(RESEND_TIMEOUT);
        } else {
            getView().onCodeSent(phoneNumber, phoneRegistered, RESEND_TIMEOUT);
        }
    }

    private void showSendError(RpcError error, boolean resend) {
        String message = error.errorMessage;
        if (message == null) {
            getView().openTwoFactor(null);
        } else if (message.equals("PHONE_INVALID")) {
            getView().showPhoneError();
        } else if (message.startsWith("FLOOD_")) {
            // FLOOD_<seconds>_<code hash>_<number>: the code sent before still holds.
            String[] parts = message.split("_");
            int seconds = parts.length > 1 ? Utils.parseIntOrZero(parts[1]) : 0;
            if (parts.length > 3) {
                codeHash = parts[2];
                phoneNumber = parts[3];
                getDataManager().setSentCodeHash(codeHash);
                if (!resend) {
                    getView().onCodeSent(phoneNumber, phoneRegistered, seconds * 1000);
                } else {
                    getView().restartCountdown(seconds * 1000);
                }
            }
            getView().showRetryDelay(seconds);
        } else if (message.startsWith("BANNED")) {
            getView().onVerificationFailed();
        } else {
            AppLog.logMessage("code request failed: " + message);
            getView().showInvalidCode();
        }
    }

    private void startFirebaseVerification(boolean resend) {
        getView().resetState();
        getView().startPhoneVerification(phoneNumber, new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                getView().hideLoading();
                checkCode(credential.getSmsCode());
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                getView().hideLoading();
                AppLog.logException(e);
                if (e instanceof FirebaseTooManyRequestsException) {
                    getView().showRetryDelay(RESEND_TIMEOUT / 1000);
                } else if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    getView().showPhoneError();
                } else {
                    getView().showInvalidCode();
                }
            }

            @Override
            public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                getView().hideLoading();
                verificationId = id;
                showCodeScreen(resend);
            }
        });
    }

    public void onCodeEntered(String code) {
        if (code == null || code.length() != CODE_LENGTH || checking) {
            return;
        }
        if (verificationId != null) {
            // A Firebase credential that holds is still confirmed by the server with the code.
            checking = true;
            getView().resetState();
            getView().signInWithCredential(code, verificationId, task -> onCredentialChecked(code, task));
        } else {
            checkCode(code);
        }
    }

    private void onCredentialChecked(String code, Task<Object> task) {
        checking = false;
        if (task.isSuccessful()) {
            checkCode(code);
        } else {
            getView().hideLoading();
            getView().showInvalidCode();
        }
    }

    private void checkCode(String code) {
        if (phoneNumber == null || country == null) {
            return;
        }
        checking = true;
        QuadTextValue request = new QuadTextValue();
        request.first = phoneNumber;
        request.second = country.getIsoCode();
        request.third = codeHash;
        request.fourth = code;
        getView().resetState();
        bindRequest(getDataManager().performRPCRequest(request,
                (User user, RpcError error) -> Utils.post(() -> onSignIn(user, error)), 2));
    }

    private void onSignIn(User user, RpcError error) {
        checking = false;
        getView().hideLoading();
        if (error != null) {
            String message = error.errorMessage;
            if (message != null && message.startsWith("TFA")) {
                getView().cancelCountdown();
                getView().openTwoFactor(message);
            } else if ("CODE_EXPIRED".equals(message)) {
                getView().cancelCountdown();
                getView().showInvalidCode();
                getView().hideKeyboard();
            } else if (message != null && message.startsWith("BANNED")) {
                getView().onVerificationFailed();
            } else if (message != null && message.startsWith("FLOOD_")) {
                getView().showRetryDelay(Utils.parseIntOrZero(message.split("_")[1]));
            } else {
                getView().showInvalidCode();
            }
            return;
        }
        getView().cancelCountdown();
        AppPreferences.getInstance().setCurrentUser(user);
        NetworkManager.getInstance().setUserId(user.id);
        ArrayList<User> users = new ArrayList<>();
        users.add(user);
        ChatStore.getInstance().addUsers(users, null, false, true);
        if (phoneRegistered) {
            getDataManager().setNeedProfileInfo(false);
            AppPreferences.getInstance().setRegistrationCompleted(true);
            EventBus.getInstance().post(EventBus.REGISTRATION_COMPLETE);
            getView().openHome();
        } else {
            // A new account: the name and photo come first.
            getDataManager().setNeedProfileInfo(true);
            getView().showTermsDialog();
        }
    }
}
