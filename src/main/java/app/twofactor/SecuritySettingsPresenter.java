/*
 * Drives a two-factor security settings screen: it loads a status bitmask, collects phone, email
 * and secondary email from dialog choices, and sends them as a FlaggedTexts request whose mask
 * marks the filled fields. Email entry first sends a PhoneCheckRequest, and the token in the reply
 * is kept in challengeToken and sent with the next save. The requestInFlight flag is shared by all
 * calls: it is set before each enable, save, verify or send request and cleared in that request's
 * handler. Every response callback defers its handling through Utils.post before touching the
 * view.
 */
package app.twofactor;

import android.os.Bundle;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import rpc.IntResult;
import rpc.RpcError;

import wire2.Envelope;

import app.wire.FlaggedTexts;
import app.wire.ObjectRef;

import auth.requests.PhoneCheckRequest;
import auth.requests.TokenResult;

import app.util.Utils;

import sessionmanager.NetworkManager;

class SecuritySettingsPresenter extends BasePresenter<SecuritySettingsView> {

    private String phoneNumber;

    private String phoneCountry;

    private String secondaryEmail;

    private String emailAddress;

    /**
     * Token from the last verify or send-code reply; it is sent as fifthText on save and as the
     * phone field of later PhoneCheckRequests.
     */
    private String challengeToken;

    /**
     * When non-null the screen was restored, and loadStatus does not fetch the status again.
     */
    private final Bundle savedState;

    private boolean tfaEnabled;

    private boolean emailAuthEnabled;

    private boolean requestInFlight;

    public SecuritySettingsPresenter(SecuritySettingsView view,
                                     Bundle savedState) {
        super(view);
        this.savedState = savedState;
    }

    /**
     * Bit 0x1 means two-factor is on and bit 0x2 means email auth is on; a value of 2 sets only
     * emailAuthEnabled and leaves the toggle unchecked, 3 sets both.
     */
    private void applyTfaStatus(IntResult status) {
        int flags = status.value;
        this.tfaEnabled = (flags & 0x1) != 0;
        this.emailAuthEnabled = (flags & 0x2) != 0;
        getView().setTfaChecked(tfaEnabled);
    }

    /**
     * Sends a FlaggedTexts with no fields set; saveSettings would drop such a request at its mask
     * check, so this path does not go through it.
     */
    private void enableTfa() {
        requestInFlight = true;
        getView().setLoading(true);
        FlaggedTexts tl = new FlaggedTexts();
        bindRequest(getDataManager().performRPCRequest(tl,
                this::onEnableResponse));
    }

    private void saveSettings() {
        // Prevents a second save while any tracked request is still pending.
        if (requestInFlight) return;
        FlaggedTexts tl = new FlaggedTexts();
        // mask bits mark which fields the request carries
        if (!Utils.isBlank(phoneNumber)) {
            tl.firstText = phoneNumber;
            tl.mask |= 0x1;
            // A country is sent only together with a phone number; with phone and email set but
            // country blank, the mask is 0x1 | 0x4 = 5.
            if (!Utils.isBlank(phoneCountry)) {
                tl.secondText = phoneCountry;
                tl.mask |= 0x2;
            }
        }
        if (!Utils.isBlank(emailAddress)) {
            tl.mask |= 0x4;
            tl.thirdText = emailAddress;
            tl.fourthText = secondaryEmail;
            tl.fifthText = challengeToken;
        }
        // With nothing to send, no request is made and the loading state stays off.
        if (tl.mask == 0) return;
        requestInFlight = true;
        getView().setLoading(true);
        bindRequest(getDataManager().performRPCRequest(tl,
                this::onSaveResponse));
    }

    private void onEnableResponse(Envelope response, RpcError err) {
        Utils.post(() -> handleEnableResult(err));
    }

    private void handleEnableResult(RpcError err) {
        requestInFlight = false;
        getView().setLoading(false);
        if (err == null) {
            getView().showConfirm(false,0,R.string.settings_updated_successfully,
                    R.string.understood,0, this::onSettingsOkClicked);
        } else {
            getView().showErrorCode(R.string.error_when_process);
        }
    }
    private void onSettingsOkClicked() {
        getView().refresh();
    }

    private void onSaveResponse(Envelope response, RpcError err) {
        Utils.post(() -> handleSaveResult(err));
    }

    private void handleSaveResult(RpcError err) {
        requestInFlight = false;
        getView().setLoading(false);
        if (err == null) {
            // If two-factor was already on, the result is shown and the view refreshes at once;
            // otherwise a confirm dialog refreshes when its button is pressed.
            if (tfaEnabled) {
                getView().showErrorCode(R.string.settings_updated_successfully);
                getView().refresh();
            } else {
                getView().showConfirm(false,0,R.string.settings_updated_successfully,
                        R.string.understood,0, this::onDoneClicked);
            }
        } else {
            // The server message BAD_CODE gets its own invalid-code text; any other error gets the
            // generic one.
            if ("BAD_CODE".equals(err.errorMessage)) {
                getView().showErrorCode(R.string.invalid_code);
            } else {
                getView().showErrorCode(R.string.error_when_process);
            }
        }
    }

    private void onDoneClicked() {
        getView().refresh();
    }

    private void onStatusResponse(IntResult result, RpcError err) {
        Utils.post(() -> handleStatusResult(err, result));
    }

    /**
     * requestInFlight is not touched here because loadStatus never sets it.
     */
    private void handleStatusResult(RpcError err, IntResult result) {
        if (err == null) {
            applyTfaStatus(result);
        } else {
            getView().showErrorCode(R.string.error_occur);
            getView().refresh();
        }
    }

    private void skipEmailSetup() {
        // Clearing the email makes saveSettings leave out bit 0x4 and all three email-related
        // fields.
        emailAddress = null;
        saveSettings();
    }

    public boolean isRequestInFlight() {
        return requestInFlight;
    }

    public void loadStatus() {
        if (savedState == null) {
            getView().showLoading();
            ObjectRef req = new ObjectRef();
            bindRequest(NetworkManager.getInstance().sendRequest(req, this::onStatusResponse));
        }
    }

    /** Once the view exists, its progress bar shows whether a request is still running. */
    public void onViewReady() {
        // Restores the progress state after the view is recreated while a request is still
        // running.
        getView().setLoading(requestInFlight);
    }

    public void onFinishRequested() {
        getView().finishScreen();
    }

    /**
     * 1 shows the options, 2 closes the screen, and any other value asks for confirmation and
     * calls enableTfa if it is accepted.
     */
    public void onDisableChoice(int w) {
        if (w == 1) {
            getView().showTfaOptions();
        } else if (w == 2) {
            getView().finishScreen();
        } else {
            getView().showConfirm(true,0,R.string.disable_tfa_question,R.string.disable,R.string.cancel,this::enableTfa);
        }
    }

    public void confirmSkipEmail() {
        getView().showConfirm(true,0,R.string.tfa_no_email_alert_desc, R.string.skip,R.string.cancel,this::skipEmailSetup);
    }

    /**
     * Sends the current token and email address again; handleSendResult replaces challengeToken
     * with the new token.
     */
    public void sendVerificationCode() {
        PhoneCheckRequest phoneCheckRequest = new PhoneCheckRequest();
        phoneCheckRequest.phone = challengeToken;
        phoneCheckRequest.codeHash = emailAddress;
        requestInFlight = true;
        getView().setLoading(true);
        bindRequest(getDataManager().performRPCRequest(phoneCheckRequest, this::onSendResultPosted));
    }

    /**
     * Choice 1 reads phone from items[0] and country from items[2], so it needs at least three
     * items; without email auth it reopens the options instead of saving. Choice 2 stores the
     * email and starts verification without saving. Any other choice stores the secondary email
     * and saves.
     */
    public void onDialogItemSelected(int w, CharSequence[] items) {
        if (w == 1) {
            phoneNumber = items[0].toString();
            phoneCountry = items[2].toString();
            if (!emailAuthEnabled) {
                getView().showTfaOptions();
                return;
            }
        } else if (w == 2) {
            emailAddress = items[0].toString();
            PhoneCheckRequest phoneCheckRequest = new PhoneCheckRequest();
            phoneCheckRequest.phone = challengeToken;
            phoneCheckRequest.codeHash = emailAddress;
            requestInFlight = true;
            getView().setLoading(true);
            bindRequest(getDataManager().performRPCRequest(phoneCheckRequest,this::onVerifyResultPosted));
            return;
        } else {
            secondaryEmail = items[0].toString();
        }
        saveSettings();
    }

    private void onVerifyResultPosted(TokenResult verifyResult, RpcError err) {
        Utils.post(()-> handleVerifyResult(err, verifyResult));
    }

    private void handleVerifyResult(RpcError err, TokenResult verifyResult) {
        requestInFlight = false;
        getView().setLoading(false);
        if (err == null) {
            // The new token is sent as fifthText by the next saveSettings call.
            challengeToken = verifyResult.token;
            getView().showEmailSaved();
        } else {
            getView().showErrorCode(R.string.error_when_process);
        }

    }

    private void onSendResultPosted(TokenResult sendResult, RpcError err) {
        Utils.post(()-> handleSendResult(err, sendResult));
    }

    private void handleSendResult(RpcError err, TokenResult sendResult) {
        requestInFlight = false;
        getView().setLoading(false);
        if (err == null) {
            challengeToken = sendResult.token;
            getView().showErrorCode(R.string.sent);
        } else {
            getView().showErrorCode(R.string.error_when_process);
        }
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public boolean isEmailAuthEnabled() {
        return emailAuthEnabled;
    }
}
