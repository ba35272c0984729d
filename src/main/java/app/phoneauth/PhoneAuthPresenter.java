/*
 * Drives adding a payment method by phone. It loads the methods for the user's country, keeps the
 * chosen one, validates the number and name, asks the server for a code, and submits the typed or
 * auto-retrieved code. The server's reply selects how the code is checked: a code hash means the
 * server checks it, while a FirebaseAuthResult means Firebase sends the SMS and the code must
 * first pass a Firebase sign-in. Each RPC callback is re-posted with Utils.post before it touches
 * the view, and the number, name, hash, Firebase id, E.164 number and selected method survive
 * recreation under apm: keys.
 */
package app.phoneauth;

import android.os.Bundle;
import android.text.Editable;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import app.rpc.ContactInfo;
import app.rpc.FileEntry;
import app.rpc.Section;
import app.rpc.SectionList;
import app.rpc.TextValue;
import app.util.AppLog;
import app.util.Utils;
import auth.requests.AuthResult;
import auth.requests.FirebaseAuthResult;
import auth.requests.SessionInfo;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import media.attachments.MediaContent;
import rpc.RpcError;
import serialization.BinaryReader;
import sessionmanager.NetworkManager;

public class PhoneAuthPresenter extends BasePresenter<VerificationView> {
    /**
     * True from the start of the methods request until its result arrives. Meanwhile the list
     * shows its loading row and a second request is skipped.
     */
    private boolean verifying;
    private ArrayList<Section> methods = new ArrayList<>();
    private Section selectedMethod;
    /**
     * Hash for a server-sent code. It is null on the Firebase path, and verifyCode checks
     * verificationId first.
     */
    private String codeCheckHash;
    private String phoneNumber;
    /**
     * Id from Firebase's onCodeSent, needed to build the sign-in credential.
     */
    private String verificationId;
    private String e164;
    private String label;
    /**
     * Non-null only when recreating; onViewReady uses it to skip the first-start work.
     */
    private final Bundle savedState;

    PhoneAuthPresenter(VerificationView verificationView, Bundle bundle) {
        super(verificationView);
        this.savedState = bundle;
        if (bundle != null) {
            AppLog.logMessage("FROM INIT");
            phoneNumber = bundle.getString("apm:main_info");
            label = bundle.getString("apm:label");
            codeCheckHash = bundle.getString("apm:code_check_hash");
            verificationId = bundle.getString("apm:code_verification_id");
            e164 = bundle.getString("apm:e164");
            String string = bundle.getString("apm:method");
            // saveState wrote the method as Base64 of its serialized form. A decoding failure is
            // printed and leaves selectedMethod null, and the methods list itself is not part of
            // the saved state.
            if (!Utils.isBlank(string)) {
                try {
                    BinaryReader reader = new BinaryReader(Base64.decode(string, Base64.NO_WRAP));
                    selectedMethod = Section.deserialize(reader, reader.readInt(false), false);
                    reader.cleanup();
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }
    }

    private void onSignInComplete(Task task, String code) {
        getView().hideLoading();
        if (task.isSuccessful()) {
            // A successful Firebase sign-in still sends the code to the server, with instant false.
            sendCode(e164, code, false);
        } else if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
            showInvalidCode();
        } else {
            getView().setTitleRes(R.string.error_occur);
        }
    }

    private void onMethodsResult(SectionList sectionList, RpcError rpcError) {
        Utils.post(() -> {
            onMethodsLoaded(rpcError, sectionList);
        });
    }

    private void onRequestCodeRpc(Consumer consumer, AuthResult authResult, RpcError rpcError) {
        Utils.post(() -> {
            onRequestCodeResult(rpcError, consumer, authResult);
        });
    }

    public void submitCode(Editable editable) {
        // Blank input is reported as an invalid code without any request; otherwise the
        // surrounding spaces are trimmed.
        if (Utils.isBlank(editable)) {
            showInvalidCode();
            return;
        }
        verifyCode(editable.toString().trim());
    }

    private void verifyCode(String code) {
        // With neither a Firebase id nor a server hash there is nothing to check the code against.
        // When a Firebase id exists, it takes precedence.
        if (verificationId == null && codeCheckHash == null) {
            showInvalidCode();
            return;
        }
        getView().resetState();
        if (verificationId != null) {
            getView().verifyCredential(code, verificationId,
                                                            task -> {
                                                                onCodeSignIn(code, task);
                                                            });
        } else {
            sendCode(e164, code, false);
        }
    }

    public void selectMethod(int pos) {
        // pos indexes the list that the list fragment showed. The choice is stored before the
        // phone screen opens, because later steps read its title, footer and first row.
        selectedMethod = getMethods().get(pos);
        getView().showPhoneEntry();
    }

    public void resendCode() {
        // Resending reuses the code request with a different continuation, so the open code screen
        // restarts its timer instead of a new code screen being pushed.
        requestCode(this::restartResendTimer);
    }

    public void submitNumber(Editable phone, Editable name) {
        if (Utils.isBlank(phone)) {
            getView().showPhoneError(AppShell.getLocalizedString(R.string.field_required));
        } else if (Utils.isBlank(name)) {
            getView().showNameError(AppShell.getLocalizedString(R.string.field_required));
        } else {
            // For example, " 612 345 " becomes "612345", while the name is only trimmed.
            String number = phone.toString().trim().replace(" ", "");
            String trimmedName = name.toString().trim();
            MediaContent mediaContent = getSelectedMethod().rows.get(0);
            // When the 2 bit of the first row's flags is set, its thumbUrl is a regular expression
            // that must match the entire number, since Pattern.matches rejects partial matches.
            if ((mediaContent.flags & 2) != 0 && !Pattern.matches(mediaContent.thumbUrl, number)) {
                getView().showPhoneError(
                        AppShell.applicationContext.getString(R.string.invalid_s_number, selectedMethod.footer));
            } else if (!NetworkManager.getInstance().isConnected()) {
                getView().showErrorCode(R.string.error_occur);
            } else {
                // The number and name are stored only after every check passes, so a rejected
                // entry leaves the earlier values in place.
                phoneNumber = number;
                label = trimmedName;
                requestCode(this::openCodeEntry);
            }
        }
    }

    private void onRequestCodeResult(RpcError rpcError, Consumer consumer, AuthResult authResult) {
        getView().hideLoading();
        if (rpcError != null) {
            if ("PHONE_INVALID".equals(rpcError.errorMessage)) {
                getView().showPhoneError(
                        AppShell.applicationContext.getString(R.string.invalid_s_number, selectedMethod.footer));
            } else if ("SELF_NUMBER".equals(rpcError.errorMessage) || "E_EXISTS".equalsIgnoreCase(rpcError.errorMessage)) {
                getView().showPhoneError(AppShell.getLocalizedString(R.string.account_already_exists));
            } else if ("NO_EXISTS_ACCOUNT".equals(rpcError.errorMessage)) {
                getView().showPhoneError(AppShell.getLocalizedString(R.string.non_existing_account));
            } else if (rpcError.errorMessage != null && rpcError.errorMessage.startsWith("FLOOD_")) {
                // Error format: FLOOD_<seconds>_<code hash>_<e164>
                String[] parts = rpcError.errorMessage.split("_");
                // For example, "FLOOD_30_h_n" splits into FLOOD, 30, h and n: a 30-second wait,
                // hash h and number n. The consumer gets 30000 ms so its timer matches the wait,
                // and the hash is kept both here and in the data manager.
                int waitSeconds = Utils.parseIntOrZero(parts[1]);
                e164 = parts[3];
                codeCheckHash = parts[2];
                getDataManager().setSentCodeHash(parts[2]);
                consumer.accept(waitSeconds * 1000);
                getView().showFloodError(waitSeconds);
            } else {
                getView().showErrorCode(R.string.error_occur);
            }
        } else if (authResult instanceof FirebaseAuthResult) {
            // Firebase path: clearing the hash makes verifyCode use verificationId. The consumer
            // runs only after Firebase reports onCodeSent, with 60000 ms, matching the 60-second
            // timeout the fragment gives Firebase.
            codeCheckHash = null;
            verifyPhone(authResult.e164, () -> waitResend(consumer));
        } else {
            // Server path: the number and hash come from the result, and the consumer opens the
            // code screen or restarts its timer at once with 60000 ms.
            e164 = authResult.e164;
            codeCheckHash = authResult.codeHash;
            consumer.accept(60000);
        }
    }

    private static void waitResend(Consumer consumer) {
        consumer.accept(60000);
    }

    private void onSendRpc(String number, boolean instant, FileEntry fileEntry, RpcError rpcError) {
        Utils.post(() -> {
            onSendResult(rpcError, number, instant);
        });
    }

    private void openCodeEntry(Integer delay) {
        getView().showCodeEntry(delay);
    }

    private void restartResendTimer(Integer delay) {
        getView().startResendTimer(delay);
    }

    private void onCodeSignIn(String code, Task task) {
        Utils.post(() -> {
            onSignInComplete(task, code);
        });
    }

    private void requestMethods() {
        // A request already in flight makes further calls return here.
        if (verifying) {
            return;
        }
        verifying = true;
        TextValue textValue = new TextValue();
        textValue.text = getDataManager().getCurrentUser().countryIso;
        // Refreshing after setting verifying switches the list to its loading row before the
        // request goes out. The request carries the user's country ISO and is bound to
        // requestGuid.
        getView().refreshMethodList();
        int requestId = getDataManager().performRPCRequest(textValue, (SectionList sectionList, RpcError rpcError) -> {
            onMethodsResult(sectionList, rpcError);
        });
        getDataManager().bindRequestToGuid(requestId, requestGuid);
    }

    private void onSendResult(RpcError rpcError, String number, boolean instant) {
        getView().hideLoading();
        if (rpcError == null) {
            // The fragment's success message uses the stored phone number and the method footer.
            getView().onPhoneVerified(number, instant, phoneNumber, selectedMethod.footer);
        } else if ("BAD_CODE".equals(rpcError.errorMessage)) {
            showInvalidCode();
        } else if ("METHOD_EXIST".equals(rpcError.errorMessage)) {
            getView().showErrorCode(R.string.account_already_exists);
        } else {
            getView().showSnackbar(rpcError.errorMessage);
        }
    }

    private void onMethodsLoaded(RpcError rpcError, SectionList sectionList) {
        verifying = false;
        if (rpcError == null && sectionList != null) {
            // On an error or a null list, the previous methods are kept. verifying is cleared
            // either way, so the list leaves its loading row and shows either the items or the
            // empty row.
            methods = sectionList.sections;
        }
        getView().refreshMethodList();
    }

    private void requestCode(Consumer<Integer> consumer) {
        // SessionInfo sends the stored phone number with the selected method's title as codeHash,
        // so submitNumber must already have set phoneNumber.
        getView().dismissDialog();
        getView().resetState();
        SessionInfo sessionInfo = new SessionInfo();
        sessionInfo.phone = phoneNumber;
        sessionInfo.codeHash = selectedMethod.title;
        bindRequest(getDataManager().performRPCRequest(sessionInfo, (AuthResult authResult, RpcError rpcError) -> {
            onRequestCodeRpc(consumer, authResult, rpcError);
        }));
    }

    private void sendCode(String number, String code, boolean instant) {
        ContactInfo contactInfo = new ContactInfo();
        // This request carries the method title in name, the phone number in email, the name label
        // in phone, the code in address and the server hash in note. The code is null after
        // automatic verification, and the hash is null on the Firebase path. number is not sent;
        // it only reaches onSendResult.
        contactInfo.name = selectedMethod.title;
        contactInfo.email   = phoneNumber;
        contactInfo.phone = label;
        contactInfo.address = code;
        contactInfo.note  = codeCheckHash;
        getView().resetState();
        bindRequest(getDataManager().performRPCRequest(contactInfo, (FileEntry fileEntry, RpcError rpcError) -> {
            onSendRpc(number, instant, fileEntry, rpcError);
        }));
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Section getSelectedMethod() {
        return selectedMethod;
    }

    public ArrayList<Section> getMethods() {
        return methods;
    }

    public void saveState(Bundle out) {
        // A null bundle gets nothing. The selected method is serialized and Base64-encoded without
        // line wraps, and it is left out when none is selected.
        if (out == null) {
            return;
        }
        out.putString("apm:main_info", phoneNumber);
        out.putString("apm:label", label);
        out.putString("apm:code_check_hash", codeCheckHash);
        out.putString("apm:code_verification_id", verificationId);
        out.putString("apm:e164", e164);
        if (selectedMethod != null) {
            BinaryReader reader = new BinaryReader();
            selectedMethod.writeTo(reader);
            out.putString("apm:method", Base64.encodeToString(reader.toByteArray(), Base64.NO_WRAP));
            reader.cleanup();
        }
    }

    public void onViewReady() {
        // Runs only on a fresh start. Methods are requested only when none are held yet.
        if (savedState == null) {
            getView().showMethodList();
            if (methods.isEmpty()) {
                requestMethods();
            }
        }
    }

    public void resetSend() {
        getView().startResendTimer(-1);
    }

    private void showInvalidCode() {
        getView().showCodeError(R.string.invalid_code);
    }

    public boolean isVerifying() {
        return verifying;
    }

    private void verifyPhone(String number, Runnable runnable) {
        // A null number stops here, so the continuation never runs and no code screen opens.
        if (number == null) {
            return;
        }
        // Stored so that onSignInComplete can send it to the server after a successful Firebase
        // sign-in.
        e164 = number;
        getView().resetState();
        getView().startPhoneVerification(number, new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
                getView().hideLoading();
                PhoneAuthPresenter.this.getView().showErrorCode(R.string.code_validated_automatically);
                // Automatic verification skips code entry: the server gets a null code and instant
                // true.
                sendCode(number, null, true);
            }

            @Override
            public void onCodeSent(String sentVerificationId, PhoneAuthProvider.ForceResendingToken token) {
                super.onCodeSent(sentVerificationId, token);
                getView().hideLoading();
                // The id is stored before the continuation runs, so the code screen it opens can
                // already verify through Firebase.
                verificationId = sentVerificationId;
                runnable.run();
            }

            @Override
            public void onVerificationFailed(FirebaseException baseRpcException) {
                getView().hideLoading();
                baseRpcException.printStackTrace();
                // Invalid credentials and unclassified failures set the same error title; only
                // rate limiting gets its own message.
                if (baseRpcException instanceof FirebaseAuthInvalidCredentialsException) {
                    getView().setTitleRes(R.string.error_occur);
                } else if (baseRpcException instanceof FirebaseTooManyRequestsException) {
                    getView().setTitleRes(R.string.too_many_request_please_wait);
                } else {
                    getView().setTitleRes(R.string.error_occur);
                }
            }
        });
    }
}
