/*
 * Drives the change-number flow: it picks the country, sends a code for the new number, checks the
 * code the user types and signs them in, reporting each step to a PhoneVerifyView. Sending goes
 * through an RPC whose result either hands off to Firebase phone verification or carries a server
 * code hash, and the presenter records which in verificationId or sessionToken. verifyEnteredCode
 * later uses that record to check the code through Firebase first or send it straight to the
 * server, and both paths end in signInWithCode and onSignInResult. RPC and background results pass
 * through Utils.post before the view is updated, and a country must be set before a number is
 * entered or sent.
 */
package app.phoneverify;

import android.os.Bundle;

import androidx.annotation.NonNull;

import app.chat.message.User;
import app.countrypicker.Country;
import app.session.ChatManager;
import app.settings.AppPreferences;
import app.util.AppLog;
import app.util.Utils;
import app.wire.QuadTextValue;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import db.cache.ChatStore;

import auth.requests.AuthResult;
import auth.requests.FirebaseAuthResult;
import auth.requests.PhoneCodeSent;
import auth.requests.ResendCodeRequest;

import java.util.ArrayList;
import java.util.function.Consumer;

import rpc.RpcError;

import sessionmanager.NetworkManager;

public class PhoneVerifyPresenter<V extends PhoneVerifyView> extends BasePresenter<V> {
    private final Bundle savedState;
    private final boolean isActive = true;
    /**
     * Set by detectCountry's lookup or the country picker result; while null, updatePhoneInput
     * leaves the continue button alone.
     */
    private Country country;
    /**
     * Latest raw text from the phone field, kept so it can be checked again after the country
     * changes.
     */
    private String phoneInput;
    /**
     * Number as entered, without the country prefix; combined with the prefix when the code is
     * requested.
     */
    private String phoneNumber;
    /**
     * Taken from phoneRegistered in the send result and passed to showCodeSent.
     */
    private boolean canResend;
    /**
     * The full number the current code was sent to; signInWithCode does nothing while this is
     * null.
     */
    private String verificationPhone;
    /**
     * Set when Firebase reports the code sent; when non-null, entered codes are checked through
     * Firebase first.
     */
    private String verificationId;
    /**
     * Code hash from a server send result or a FLOOD_ error; set to null on the Firebase path and
     * sent back with the code at sign-in.
     */
    private String sessionToken;

    public PhoneVerifyPresenter(V view, Bundle savedState) {
        super(view);
        this.savedState = savedState;
    }

    /**
     * Cancels requests tied to requestGuid and forgets the number and Firebase id, so
     * signInWithCode ignores a later code for the old number; sessionToken is kept.
     */
    private void resetVerification() {
        NetworkManager.getInstance().postCancelRequestsForGuid(requestGuid);
        verificationPhone = null;
        verificationId = null;
    }

    /**
     * Called when the view's Firebase credential sign-in finishes; a success still needs the
     * server sign-in, so the same code goes on to signInWithCode.
     */
    private void onCodeSignInResult(String code, Task task) {
        if (task.isSuccessful()) {
            signInWithCode(verificationPhone, code);
        } else {
            getView().hideLoading();
            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                getView().showBadCode();
            } else {
                getView().setTitleRes(R.string.error_occur);
            }
        }
    }

    private void restartVerification() {
        resetVerification();
        getView().showCodeExpired();
    }

    private void showCodeSent(String phone, Integer frequency) {
        getView().showCodeSent(phone, canResend, frequency);
    }

    private void showResendTimer(Integer t) {
        getView().showTimer(t);
    }

    /**
     * RPC callback; the result is reposted through Utils.post before it touches the view.
     */
    private void onSignInRpcResult(User user, RpcError error) {
        Utils.post(() -> onSignInResult(error, user));
    }

    /**
     * Success stores the user as current, marks registration complete, caches the user and adds a
     * contact card before refreshing the view and posting events. Known error strings map to
     * specific screens, and any other message is shown as is.
     */
    private void onSignInResult(RpcError error, User user) {
        getView().hideLoading();
        if (error == null) {
            getView().showVerified();
            AppPreferences.getInstance().setCurrentUser(user);
            AppPreferences.getInstance().setRegistrationCompleted(true);
            ArrayList<User> users = new ArrayList<>();
            users.add(user);
            ChatStore.getInstance().addUsers(users, null, false, true);

            // AUTO ADD CONTACT CARD
            ChatManager.getInstance().addContact(user, false);

            if (isActive) {
                getView().refresh();
                EventBus.getInstance().post(EventBus.REGISTRATION_COMPLETE);
                EventBus.getInstance().post(EventBus.userUpdated);
            }
        } else {
            String errorMessage = error.errorMessage;
            if (Utils.equalsNullSafe(errorMessage, "CODE_EXPIRED")) {
                getView().showCodeExpired();
            } else if (Utils.equalsNullSafe(errorMessage, "BAD_CODE")) {
                getView().showBadCode();
            } else {
                getView().showSnackbar(error.errorMessage);
            }
        }
    }

    private void setCountry(Country c) {
        country = c;
        if (isActive) {
            getView().showCountry(country);
        }
    }

    /**
     * Runs on Utils.globalQueue from detectCountry; the second argument is false only when the
     * selected language is French. The result is posted back before setCountry touches the view.
     */
    private void lookupCountry(String iso) {
        Country c = Country.findByIsoCode(iso, !getDataManager().getCurrentSelectedLang().equalsIgnoreCase("fr"));
        Utils.post(() -> setCountry(c));
    }

    /**
     * Reports a fixed 60-second window, 60000 ms, to the consumer.
     */
    private static void scheduleResend(Consumer consumer) {
        int timer = 60 * 1000;
        consumer.accept(timer);
    }

    /**
     * The consumer receives a millisecond count: 60000 after a normal send, or the flood timeout
     * times 1000. Each known error message returns after showing its own screen; anything
     * unmatched, including a null message, ends at the generic error.
     */
    private void onSendCodeResult(RpcError error, AuthResult result, Consumer<Integer> consumer) {
        getView().hideLoading();
        if (error == null) {
            canResend = result.phoneRegistered;
            if (result instanceof FirebaseAuthResult) {
                sessionToken = null;
                // On the Firebase path the timer starts only when Firebase reports the code sent,
                // not when the RPC returns.
                startPhoneVerification(result.e164, () -> scheduleResend(consumer));
            } else {
                verificationPhone = result.e164;
                sessionToken = result.codeHash;
                int frequency = 60 * 1000;
                consumer.accept(frequency);
            }
        } else {
            String errorMessage = error.errorMessage;
            if (errorMessage != null) {
                if (errorMessage.equals("PHONE_INVALID")) {
                    getView().showInvalidPhone();
                    return;
                } else if (error.errorMessage.contains("DAILY_REACHED")) {
                    getView().showErrorCode(R.string.daily_limit_reached);
                    return;
                } else if ("USER_EXISTS".equals(error.errorMessage)) {
                    getView().showUserExists();
                    return;
                } else if ("SAME_PHONE".equals(error.errorMessage)) {
                    getView().showSamePhone();
                    return;
                } else if (error.errorMessage.startsWith("FLOOD_")) {
                    // format: FLOOD_<seconds>_<code hash>_<phone>
                    String[] parts = errorMessage.split("_");
                    // Example: FLOOD_30_abc_P splits into FLOOD, 30, abc and P, giving a 30-second
                    // wait, code hash abc, phone P and 30000 ms for the consumer; a timeout that
                    // fails to parse becomes 0.
                    int timeout = Utils.parseIntOrZero(parts[1]);
                    verificationPhone = parts[3];
                    sessionToken = parts[2];
                    // Saved so the next sendVerificationCode passes this hash back as codeHash.
                    getDataManager().setSentCodeHash(parts[2]);
                    consumer.accept(timeout * 1000);
                    getView().showFloodWait(timeout);
                    return;
                } else if (error.errorMessage.startsWith("BANNED")) {
                    getView().showBanned();
                    return;
                }
            } else if (error.errorCode == 100) {
                getView().showErrorCode(R.string.error_when_process);
                return;
            }
            getView().showErrorCode(R.string.error_when_process);
        }
    }

    private void handleSendRpcResult(Consumer<Integer> consumer, AuthResult result, RpcError error) {
        Utils.post(() -> onSendCodeResult(error, result, consumer));
    }

    /**
     * Sends the phone, country ISO code, sessionToken and the entered code in one RPC; with a null
     * phone no request is made.
     */
    private void signInWithCode(String phone, String code) {
        if (phone == null) {
            return;
        }
        QuadTextValue request = new QuadTextValue();
        // The full number the code was sent to. sessionToken is null on the Firebase path.
        request.first = phone;
        request.second = country.getIsoCode();
        request.third = sessionToken;
        request.fourth = code;

        getView().resetState();
        bindRequest(getDataManager().performRPCRequest(request, this::onSignInRpcResult, 2));
    }

    private void sendVerificationCode(Consumer<Integer> consumer) {
        getView().resetState();
        PhoneCodeSent request = new ResendCodeRequest();
        // Builds the full number and strips spaces, e.g. prefix 33 and input 6 12 34 56 78 give
        // +33612345678.
        request.phone = ("+" + country.getPhonePrefix() + this.phoneNumber).replace(" ", "");
        // Reuses the stored code hash, which the FLOOD_ branch of onSendCodeResult updates.
        request.codeHash = getDataManager().getSentCodeHash();
        bindRequest(getDataManager().performRPCRequest(request, (res, err) -> handleSendRpcResult(consumer, res, err)));
    }

    /**
     * Hands the number to the view for Firebase verification; the callbacks hide loading and then
     * sign in directly, show an error title, or store the verification id and run onSent.
     */
    @SuppressWarnings({"deprecation"})
    private void startPhoneVerification(String phone, Runnable onSent) {
        if (phone == null) {
            return;
        }
        verificationPhone = phone;
        getView().resetState();
        getView().verifyPhoneNumber(phone, new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(@NonNull PhoneAuthCredential phoneAuthCredential) {
                getView().hideLoading();
                //it usually means phone already verified and we can start signIn
                getView().showErrorCode(R.string.code_validated_automatically);
                // This signs in with the code carried by the credential Firebase passed in.
                signInWithCode(verificationPhone, phoneAuthCredential.getSmsCode());
            }

            @Override
            public void onVerificationFailed(@NonNull FirebaseException e) {
                getView().hideLoading();
                e.printStackTrace();
                AppLog.logException(e);
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    getView().setTitleRes(R.string.error_occur);
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    getView().setTitleRes(R.string.too_many_request_please_wait);
                } else {
                    getView().setTitleRes(R.string.error_occur);
                }
            }

            @Override
            public void onCodeSent(@NonNull String verificationId, @NonNull PhoneAuthProvider.ForceResendingToken token) {
                super.onCodeSent(verificationId, token);
                getView().hideLoading();
                // Stored on the presenter so verifyEnteredCode switches to the Firebase path.
                PhoneVerifyPresenter.this.verificationId = verificationId;
                onSent.run();
            }
        });
    }

    /**
     * Acts only on exactly six characters; shorter or longer input is ignored, so the view can
     * call this on every edit.
     */
    public void verifyEnteredCode(String code) {
        if (code.length() == 6) {
            getView().resetState();
            // With neither a Firebase id nor a server hash, no send has produced a token to check
            // against, so the code counts as bad.
            if (verificationId == null && sessionToken == null) {
                getView().showBadCode();
                return;
            }
            if (verificationId != null) {
                getView().resetState();
                getView().signInWithCredential(code, verificationId, task -> onCodeSignInResult(code, task));
            } else {
                signInWithCode(verificationPhone, code);
            }
        }
    }

    public void hideResendTimer() {
        // Passes -1 in place of a millisecond count.
        getView().showTimer(-1);
    }

    /**
     * Asks the user to confirm before restartVerification clears the current attempt and shows the
     * expired-code state.
     */
    public void onRetryClicked() {
        getView().dismissDialog();
        getView().confirmEditNumber(this::restartVerification);
    }

    public void onPhoneEntered(String phone) {
        phoneNumber = phone;
        // Compared with the current user's number with spaces removed and case ignored; a match
        // stops at showSamePhone and sends no request.
        String phoneFull = "+" + country.getPhonePrefix() + phone;
        User user = getDataManager().getCurrentUser();
        if (phoneFull.replace(" ", "").equalsIgnoreCase(user.e164Phone.replace(" ", ""))) {
            getView().showSamePhone();
        } else {
            sendVerificationCode(t -> showCodeSent(phoneFull, t));
        }
    }

    public void onEditPhoneClicked() {
        getView().openCountryPicker();
    }

    public void onClearCodeClicked() {
        getView().restartApp();
    }

    public void onResendCode() {
        getView().resetState();
        // Reuses the send path, but the returned window drives only the timer, not the code-sent
        // screen.
        sendVerificationCode(this::showResendTimer);
    }

    //***************** LIFE CYCLE
    public void onActivityResult(int requestCode, boolean success, Bundle bundle) {
        // Only request code 1 with success is handled; the picked country comes from the
        // "country.picker" extra.
        if (!success || requestCode != 1) return;
        Country country = bundle.getParcelable("country.picker");
        if (country == null) return;
        this.country = country;
        getView().showCountry(country);
        // Applies the last phone input again now that a country exists.
        updatePhoneInput(phoneInput);
    }

    //****************** PUBLIC HELPERS
    public void updatePhoneInput(String text) {
        phoneInput = text;
        // Until a country is known the continue button state is left unchanged.
        if (country == null) return;
        getView().setContinueEnabled(!Utils.isBlank(text));
    }

    public void onPhoneChanged(String s) {
        updatePhoneInput(s);
    }

    public void detectCountry() {
        String country = Utils.getCountryCode();
        Utils.globalQueue.execute(() -> lookupCountry(country));
    }

    /**
     * Unfinished registration triggers a refresh; otherwise the current number is shown only on a
     * fresh start, when no saved state was passed in.
     */
    public void checkAccountState() {
        if (!getDataManager().isRegistrationComplete()) {
            getView().refresh();
        } else if (savedState == null) {
            getView().showPhoneNumber(getDataManager().getCurrentUser().e164Phone);
        }
    }

    public void onLoadComplete() {
        getView().showResendButton();
    }
}
