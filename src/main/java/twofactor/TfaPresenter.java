/*
 * Drives the two-factor flow from a server error string split at '|': it decides whether the flow
 * applies, pulls a masked e-mail and a hint token out of it, and sends RPC requests for the
 * password, for an e-mail code, and for resending. Each request sets submitting and shows
 * progress. Its callback is re-posted through Utils.post, and the matching on...Result handler
 * clears the flag, hides progress, and either reports an error or moves on. verificationHash links
 * the steps: the code requests store the returned token, step 3 sends it back with the code, and
 * saveState/initialize carry it across recreation.
 */
package twofactor;

import android.os.Bundle;

import app.settings.AppPreferences;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import app.chat.message.User;

import app.contacts.AppDataStore;

import app.session.ChatManager;

import db.cache.ChatStore;

import java.util.ArrayList;

import sessionmanager.NetworkManager;

import rpc.RpcError;
import rpc.RpcRequest;

import auth.requests.PhoneCheckRequest;
import auth.requests.PhoneCodeRequest;
import auth.requests.TokenResult;

import app.util.Utils;

import app.wire.Description;

public class TfaPresenter extends BasePresenter<TfaView> {

    /**
     * Null on first creation; initialize uses that to decide whether to show the password step or
     * only restore the hash.
     */
    private final Bundle savedState;
    /**
     * Raw error text passed in by the host; every parser below reads it by prefix and by '|' and
     * '@' positions.
     */
    private final String error;
    /**
     * Set from the token of a successful code request. It is also placed in the phone field of the
     * next code request, so before the first request it holds whatever initialize restored, or
     * null.
     */
    private String verificationHash;
    /**
     * True from sending a request until its result handler runs; the step fragment's isBusy check
     * reads it to drop repeated taps.
     */
    private boolean submitting;

    public TfaPresenter(TfaView view, Bundle savedState, String error) {
        super(view);
        this.savedState = savedState;
        this.error = error;
    }

    /**
     * Handles the result of the step 1 password request. Success finishes login, "BAD_PASSWORD"
     * shows an inline password error, and any other message is shown raw in a snackbar.
     */
    private void onLoginResult(RpcError error, User user) {
        this.submitting = false;
        getView().showProgress(false);
        if (error == null) {
            completeLogin(user);
        } else {
            if (error.errorMessage.equals("BAD_PASSWORD")) {
                getView().showErrorCode(R.string.invalid_password);
            } else {
                getView().showSnackbar(error.errorMessage);
            }
        }
    }
    private void onCodeResult(RpcError error, User user) {
        this.submitting = false;
        getView().showProgress(false);
        if (error == null) {
            completeLogin(user);
        } else {
            // The constant is on the left, so a null errorMessage falls through to the snackbar
            // branch instead of throwing.
            if ("INVALID_CODE".equals(error.errorMessage)) {
                getView().showErrorCode(R.string.invalid_code);
            } else {
                getView().showSnackbar(error.errorMessage);
            }
        }
    }

    /**
     * On success it stores the new token and slides in the code step; any failure gives one
     * generic message whatever the error text.
     */
    private void onTfaRequestResult(RpcError error, TokenResult tokenResult) {
        this.submitting = false;
        getView().showProgress(false);
        if (error == null) {
            verificationHash = tokenResult.token;
            getView().showCodeStep();
        } else {
            getView().showErrorCode(R.string.error_when_process);
        }
    }

    /**
     * Works like onTfaRequestResult but stays on the code step: it replaces the token and uses
     * showErrorCode to show the sent confirmation.
     */
    private void onResendResult(RpcError error, TokenResult tokenResult) {
        this.submitting = false;
        getView().showProgress(false);
        if (error == null) {
            verificationHash = tokenResult.token;
            getView().showErrorCode(R.string.sent);
        } else {
            getView().showErrorCode(R.string.error_when_process);
        }
    }

    /**
     * The user is first stored in preferences, the network layer and the chat stores, then data is
     * reloaded; navigation comes last, after every store has the user.
     */
    private void completeLogin(User user) {
        AppPreferences.getInstance().setCurrentUser(user);
        AppPreferences.getInstance().setRegistrationCompleted(true);
        NetworkManager.getInstance().setUserId(user.id);
        ChatManager.getInstance().onLoggedIn();
        ChatStore.getInstance().setActive(true);
        ArrayList<User> users = new ArrayList<>();
        users.add(user);
        ChatStore.getInstance().putUsers(users, null, true, true);
        ChatManager.getInstance().putUser(user, false);
        AppDataStore.getInstance().reload(true);
        ChatManager.getInstance().loadData(false);
        NetworkManager.getInstance().updateDcSettings();
        AppPreferences.getInstance().setLastUpdateVersion("4.3.1");
        getView().openNextScreen();
    }

    /**
     * Returns size asterisks, e.g. "**" for 2 and an empty string for 0.
     */
    private String buildMask(int size) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < size; i++) {
            text.append("*");
        }
        return text.toString();
    }

    public boolean isEmailTfa() {
        // "TFAEH" also starts with "TFAE", so both e-mail forms count; the host uses this to offer
        // the forgot-password button.
        return error.startsWith("TFAE");
    }

    /**
     * Steps other than 1 and 3 send nothing and leave submitting unchanged. Step 1 wraps the typed
     * password in a Description's text; step 3 puts the typed code in phone and the stored
     * verificationHash in codeHash.
     */
    public void submitCode(int step, CharSequence value) {
        RpcRequest request;
        DataManager dataManager;
        if (step == 1) {
            Description tfaPassword = new Description();
            tfaPassword.text = value.toString();
            request = tfaPassword;
            submitting = true;
            getView().showProgress(true);
            dataManager = getDataManager();
            bindRequest(dataManager.performRPCRequest(request, this::postLoginResult, 2));
        } else if (step == 3) {
            PhoneCodeRequest phoneCodeRequest = new PhoneCodeRequest();
            phoneCodeRequest.phone = value.toString();
            phoneCodeRequest.codeHash = verificationHash;
            request = phoneCodeRequest;
            submitting = true;
            getView().showProgress(true);
            dataManager = getDataManager();
            bindRequest(dataManager.performRPCRequest(request, this::postCodeResult, 2));
        }
    }

    /**
     * Each post... method swaps the callback's (result, error) order into the handler's (error,
     * result) and runs the handler through Utils.post.
     */
    private void postTfaRequestResult(TokenResult obj, RpcError error) {
        Utils.post(() -> onTfaRequestResult(error, obj));
    }

    private void postResendResult(TokenResult obj, RpcError error) {
        Utils.post(() -> onResendResult(error, obj));
    }

    public void sendVerificationCode() {
        PhoneCheckRequest request = new PhoneCheckRequest();
        // The stored hash travels as phone and the fixed "tfa" as codeHash; on the first call the
        // hash may still be null.
        request.phone = verificationHash;
        request.codeHash = "tfa";
        submitting = true;
        getView().showProgress(true);
        bindRequest(getDataManager().performRPCRequest(request, this::postTfaRequestResult, 2));
    }

    /**
     * Sends the same request as sendVerificationCode; only the result handler differs.
     */
    public void resendVerificationCode() {
        PhoneCheckRequest request = new PhoneCheckRequest();
        request.phone = verificationHash;
        request.codeHash = "tfa";
        submitting = true;
        getView().showProgress(true);
        bindRequest(getDataManager().performRPCRequest(request, this::postResendResult, 2));
    }

    private void postCodeResult(User obj, RpcError error) {
        Utils.post(() -> onCodeResult(error, obj));
    }

    // Takes the e-mail after the first '|' and replaces the middle of its local part with '*'
    public String getMaskedEmail() {
        String originalEmail = error.substring(error.indexOf("|") + 1);
        if (error.startsWith("TFAEH")) {
            originalEmail = originalEmail.substring(0, originalEmail.indexOf("|"));
        }
        String emailBody = originalEmail.substring(0, originalEmail.indexOf("@"));
        if (emailBody.length() > 2) {
            return emailBody.charAt(0) + buildMask(emailBody.length() - 2) + emailBody.substring(emailBody.length() - 1) + originalEmail.substring(originalEmail.indexOf("@"));
        }
        return originalEmail;
    }

    private void postLoginResult(User obj, RpcError error) {
        Utils.post(() -> onLoginResult(error, obj));
    }

    public boolean isSubmitting() {
        return submitting;
    }

    // Only "TFAH|" and "TFAEH" errors carry a token after a '|'
    public String getTfaToken() {
        if (error.startsWith("TFAH|") || error.startsWith("TFAEH")) {
            String preToken = error;
            if (!preToken.startsWith("TFAH|")) {
                preToken = error.substring(error.indexOf("@"));
            }
            // Takes the part after the first remaining '|': "@x.com|t" and "TFAH|t" both give "t".
            return preToken.substring(preToken.indexOf("|") + 1);
        }
        return null;
    }

    public void saveState(Bundle outState) {
        outState.putString("verification_hash", verificationHash);
    }

    public void initialize() {
        if (Utils.isBlank(error) || !error.startsWith("TFA")) {
            // Blank errors and errors without the "TFA" prefix make the view refresh and skip the
            // flow entirely.
            getView().refresh();
            return;
        }
        if (savedState == null) {
            getView().showPasswordStep();
        } else {
            // A restore only brings back the hash; the child fragment manager restores the visible
            // step itself, so no step is replaced again.
            verificationHash = savedState.getString("verification_hash");
        }
    }
}
