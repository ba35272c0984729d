/*
 * Drives a send-money flow for one user. It loads amount limits for the current user's country
 * when constructed, and loads receiving accounts and payment methods when asked. It checks an
 * entered amount against the matching limit, fetches fees, and sends a debit request that needs
 * both a selected payment method and a receiving account. Once a debit is accepted, it polls the
 * transaction status every five seconds and also reacts to status and message events from
 * EventBus, recording the outcome in a FormState that is saved to and restored from a Bundle.
 * Network callbacks are passed through Utils.post before their handlers change presenter fields or
 * the view.
 */
package app.payment;

import android.os.Bundle;
import android.text.Editable;
import android.util.Base64;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import app.chat.message.MessageItem;
import app.chat.message.User;
import peers.ContactKey;
import actions.ContentInfo;
import serialization.BinaryReader;
import app.payment2.SpmFormState;
import app.rpc.ChatInfo;
import app.rpc.FileEntry;
import app.rpc.FileValue;
import app.rpc.ItemBundle;
import app.rpc.LimitedValue;
import app.rpc.Measurement;
import app.rpc.MeasurementList;
import app.rpc.PersonInfo;
import app.rpc.Section;
import app.rpc.SectionList;
import app.rpc.TextValue;
import app.rpc.TimestampValue;
import app.session.ChatManager;
import app.util.AppLog;
import app.util.ColorUtils;
import app.util.Utils;
import app.wire2.Message;
import app.wire2.TextPayload;
import app.wire2.Update;
import rpc.RpcError;
import sessionmanager.NetworkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class PaymentFormPresenter extends BasePresenter<PaymentStatusView> implements EventBus.EventListener {
    /**
     * Replaced as a whole when limits load successfully and kept as-is on failure; submitPayment
     * matches an entry by its title against the selected account's title.
     */
    private ArrayList<Section> limits = new ArrayList<>();
    /**
     * The three loading flags stop duplicate requests of the same kind; submitPayment refuses to
     * proceed while limits or accounts are still loading.
     */
    private boolean limitsLoading;
    private boolean accountsLoading;
    private ArrayList<FileEntry> accounts = new ArrayList<>();
    private final ArrayList<SpmFormState> paymentMethods = new ArrayList<>();
    /**
     * Ids of payment-method requests; cancelPendingRequests cancels them, and reloadPaymentMethods
     * forgets them without cancelling.
     */
    private final ArrayList<Integer> methodRequestIds = new ArrayList<>();
    private boolean methodsLoading;

    /**
     * Read from savedState rather than args and left at 0 when there is none; refreshUserState
     * treats 0 as having no user.
     */
    private final int userId;
    /**
     * Holds the id of the in-flight debit request; onDebitResult sets it to -1 on error and 0 on
     * success, and saveState stores it under "ms:pay_req_id".
     */
    private int payRequestId;
    /**
     * Non-zero only while a fee request is in flight; findFee returns null during that time.
     */
    private int feeRequestId;

    private ArrayList<Measurement> fees;
    /**
     * lastAmount and lastReceivingAccount are the cache key for requestFees; a fee failure resets
     * them so the same inputs are requested again.
     */
    private int lastAmount;
    private String lastReceivingAccount;

    /**
     * pendingRequestId and pollTask together describe at most one poll, either waiting on its
     * delay or in flight; cancelPolling clears both.
     */
    private int pendingRequestId;
    private Runnable pollTask;

    private final Bundle args;

    private final FormState state;

    public PaymentFormPresenter(PaymentStatusView paymentFormView, Bundle args, Bundle savedState) {
        super(paymentFormView);
        this.args = args;
        this.state = new FormState();
        this.userId = savedState == null ? 0 : savedState.getInt("user_id");
        if (this.args != null) {
            // The debit request id and the form state are restored from args, not from savedState.
            this.payRequestId = args.getInt("ms:pay_req_id", 0);
            this.state.restoreFrom(args);
        }
        // Limits are requested right away so that they are usually loaded before submitPayment
        // checks limitsLoading.
        requestLimits();
    }

    /**
     * Form data that survives recreation; saveTo and restoreFrom use the same "in_app_form:" keys
     * and mirror each other's conditions.
     */
    private static class FormState {
        public int amount;

        public String reference;

        public SpmFormState paymentMethod;

        public TextPayload pendingTransaction;

        public RpcError debitResult;

        public String debitStatus;

        public Boolean debitPhaseOk;

        public FileEntry receivingAccount;

        public void restoreFrom(Bundle loader) {
            if (loader == null) {
                return;
            }
            // The reference is read only when the amount is non-zero, matching saveTo, which
            // writes the reference only alongside a non-zero amount.
            if (loader.containsKey("in_app_form:amount_val")) {
                this.amount = loader.getInt("in_app_form:amount_val");
                if (this.amount != 0) {
                    if (loader.containsKey("in_app_form:amount_ref")) {
                        this.reference = loader.getString("in_app_form:amount_ref");
                    }
                }
            }
            // The payment method is restored through SpmFormState.fromBundle whether or not any of
            // the keys below are present.
            paymentMethod = SpmFormState.fromBundle(loader);
            if (loader.containsKey("in_app_form:pending_tx")) {
                try {
                    String pendingTx = loader.getString("in_app_form:pending_tx");
                    if (pendingTx != null) {
                        // The string is NO_WRAP Base64 of a binary record whose first int is a
                        // constructor id, which is read and checked before the body is parsed.
                        BinaryReader reader = new BinaryReader(Base64.decode(pendingTx, Base64.NO_WRAP));

                        int constructor = reader.readInt(false);
                        // constructor id of a serialized TextPayload
                        if (constructor == -757904370) {
                            this.pendingTransaction = new TextPayload();
                            this.pendingTransaction.readFrom(reader, false);
                        } else {
                            this.pendingTransaction = null;
                        }

                        reader.close();
                    }
                } catch (Throwable t) {
                    // Any decoding or parsing failure is logged and leaves no pending transaction
                    // instead of propagating out of the restore.
                    AppLog.logException(t);
                    this.pendingTransaction = null;
                }
            }
            if (loader.containsKey("in_app_form:error_tx")) {
                try {
                    String errorTx = loader.getString("in_app_form:error_tx");
                    if (errorTx != null) {
                        BinaryReader debitResultReader = new BinaryReader(Base64.decode(errorTx, Base64.NO_WRAP));
                        // The leading constructor id is read and discarded here, unlike
                        // pending_tx, where it is checked.
                        debitResultReader.readInt(false);
                        this.debitResult = new RpcError();
                        this.debitResult.readFrom(debitResultReader, false);
                        debitResultReader.close();
                    }
                } catch (Throwable t) {
                    AppLog.logException(t);
                    this.debitResult = null;
                }
            }
            if (loader.containsKey("in_app_form:deb_ops_status")) {
                this.debitStatus = loader.getString("in_app_form:deb_ops_status");
            }
            if (loader.containsKey("in_app_form:debit_phase_ok")) {
                // When the key is absent, debitPhaseOk stays null, which hasDebitPhase reports as
                // no debit phase yet.
                this.debitPhaseOk = loader.getBoolean("in_app_form:debit_phase_ok", false);
            }

            // The account and its cover are restored only together. A null cover drops the
            // account, because saveTo writes an account only together with its cover.
            if (loader.containsKey("in_app_form:current_receiving_acc")
                    && loader.containsKey("in_app_form:current_receiving_acc_spm")) {
                try {
                    String fileEntryEncoded = loader.getString("in_app_form:current_receiving_acc");
                    if (fileEntryEncoded != null) {
                        BinaryReader fileEntryReader = new BinaryReader(Base64.decode(fileEntryEncoded, Base64.NO_WRAP));
                        // The constructor id read from the stream is passed to deserialize so that
                        // it can choose the record type.
                        this.receivingAccount = FileEntry.deserialize(fileEntryReader, fileEntryReader.readInt(false), false);
                        fileEntryReader.close();
                        if (this.receivingAccount != null) {
                            String spmEncoded = loader.getString("in_app_form:current_receiving_acc_spm");
                            BinaryReader spmReader = new BinaryReader(Base64.decode(spmEncoded, Base64.NO_WRAP));
                            this.receivingAccount.cover = PersonInfo.deserialize(spmReader, spmReader.readInt(false), false);
                            spmReader.close();
                            if (this.receivingAccount.cover == null) {
                                this.receivingAccount = null;
                            }
                        }
                    }
                } catch (Throwable t) {
                    AppLog.logException(t);
                    this.receivingAccount = null;
                }
            }
        }

        public void saveTo(Bundle saver) {
            if (saver == null) {
                return;
            }

            // A zero amount is not written, so restoreFrom leaves amount at its default of 0 and
            // also skips the reference.
            if (this.amount != 0) {
                saver.putInt("in_app_form:amount_val", this.amount);

                if (this.reference != null) {
                    saver.putString("in_app_form:amount_ref", this.reference);
                }
            }

            if (this.paymentMethod != null) {
                this.paymentMethod.toBundle(saver);
            }

            if (this.pendingTransaction != null) {
                // BinaryReader also serves as the writer here; toByteArray returns what writeTo
                // produced.
                BinaryReader reader = new BinaryReader();
                this.pendingTransaction.writeTo(reader);
                saver.putString("in_app_form:pending_tx", Base64.encodeToString(reader.toByteArray(), Base64.NO_WRAP));
                reader.close();
            }

            if (this.debitResult != null) {
                BinaryReader errorTransactionWriter = new BinaryReader();
                this.debitResult.writeTo(errorTransactionWriter);
                saver.putString("in_app_form:error_tx", Base64.encodeToString(errorTransactionWriter.toByteArray(), Base64.NO_WRAP));
                errorTransactionWriter.close();
            }
            // Written even when null, so after a restore containsKey is true and getString gives
            // null, which keeps debitStatus null.
            saver.putString("in_app_form:deb_ops_status", this.debitStatus);
            if (this.debitPhaseOk != null) {
                saver.putBoolean("in_app_form:debit_phase_ok", this.debitPhaseOk);
            }
            // The account is written only together with its cover, which is the pairing that
            // restoreFrom requires.
            if (this.receivingAccount != null && this.receivingAccount.cover != null) {
                BinaryReader accountWriter = new BinaryReader();
                this.receivingAccount.writeTo(accountWriter);
                saver.putString("in_app_form:current_receiving_acc", Base64.encodeToString(accountWriter.toByteArray(), Base64.NO_WRAP));
                accountWriter.close();
                accountWriter = new BinaryReader();
                this.receivingAccount.cover.writeTo(accountWriter);
                saver.putString("in_app_form:current_receiving_acc_spm", Base64.encodeToString(accountWriter.toByteArray(), Base64.NO_WRAP));
                accountWriter.close();
            }
        }
    }

    /**
     * Cancelling first keeps a single poll chain; each call replaces any earlier timer or request
     * with one status request due after 5000 ms.
     */
    private void schedulePoll(long pts) {
        cancelPolling();
        pollTask = () -> requestTransactionStatus(pts);
        Utils.postWithDelay(pollTask, 5000L);
    }

    /**
     * Returns true only once a status has been recorded; PENDING and a pts other than the pending
     * transaction's are ignored and return false. A null status reaches the last branch, leaves
     * debitStatus null and so also returns false.
     */
    private boolean handleDebitStatus(long pts, String status) {
        if ("PENDING".equals(status)) {
            return false;
        }
        if (state == null || state.pendingTransaction == null || state.pendingTransaction.pts != pts) {
            return false;
        }

        if ("CANCELLED".equals(status)) {
            // A phase already decided, for example true after an earlier DEBITED, is kept and not
            // overwritten with false.
            if (!hasDebitPhase()) {
                state.debitPhaseOk = Boolean.FALSE;
            }
            state.debitResult = new RpcError(0, "CANCELLED");
            state.debitStatus = "CANCELLED";
        } else if ("DEBITED".equals(status)) {
            // The loading indicator is shown only the first time DEBITED arrives; repeated DEBITED
            // statuses skip it.
            if (!status.equals(state.debitStatus)) {
                getView().showLoading();
            }
            state.debitPhaseOk = Boolean.TRUE;
            state.debitStatus = status;
        } else {
            if (!hasDebitPhase()) {
                state.debitPhaseOk = Boolean.FALSE;
            }
            AppLog.logMessage("UMM... " + status);
            state.debitStatus = status;
            // Unknown statuses become the error message, which getStatusMessage maps to a known
            // string or else to the generic processing error.
            state.debitResult = new RpcError(0, status);
        }
        getView().refreshTransactionStatus();
        return hasTransactionResult();
    }

    private void cancelPolling() {
        if (pendingRequestId != 0) {
            // The in-flight status request is cancelled through NetworkManager, then the id is
            // cleared so that a later cancel does nothing.
            NetworkManager.getInstance().postCancelRequest(pendingRequestId, true);
            pendingRequestId = 0;
        }
        if (pollTask != null) {
            Utils.cancelPosted(pollTask);
            pollTask = null;
        }
    }

    /**
     * Called by the account picker with the chosen position; fees are fetched for the new account
     * only on the next submitPayment, when requestFees sees a different title.
     */
    private void selectReceivingAccount(Integer index) {
        state.receivingAccount = accounts.get(index);
        getView().refreshSendMoney();
    }

    private boolean isSelectedAccountLimit(Section s) {
        // Requires a selected receiving account, which submitPayment checks before it filters the
        // limits.
        return s.title.equals(state.receivingAccount.title);
    }

    private void onDebitResult(RpcError error, Message next) {
        // -1 marks a failed debit and 0 an accepted one.
        payRequestId = error != null ? -1 : 0;

        if (error != null) {
            state.debitResult = error;
            state.debitStatus = "FAILED";
        } else {
            // The accepted debit's message parent is cast to TextPayload; its pts keys both the
            // polling and the matching of status and message events.
            state.pendingTransaction = (TextPayload) next.parent;
            schedulePoll(state.pendingTransaction.pts);
        }
        getView().refreshTransactionStatus();
    }

    private void postDebitResult(Message next, RpcError error) {
        Utils.post(() -> onDebitResult(error, next));
    }

    private void onFeesLoaded(RpcError error, MeasurementList fees) {
        feeRequestId = 0;
        if (error == null && fees != null) {
            // Storing the fees and clearing feeRequestId before posting EVENT_FEES_LOADED means
            // findFee already returns results to listeners of that event.
            this.fees = fees.measurements;
            EventBus.getInstance().post(EventBus.EVENT_FEES_LOADED);
        } else {
            // -1 cannot equal a validated amount, so the next requestFees always sends a new
            // request.
            lastAmount = -1;
            lastReceivingAccount = null;

            getView().showSnackbar("Fail to load fees");
        }
    }

    private void postFeesResult(MeasurementList fees, RpcError error) {
        Utils.post(() -> onFeesLoaded(error, fees));
    }

    private void onLimitsLoaded(RpcError error, SectionList list) {
        limitsLoading = false;
        if (error == null && list != null) {
            // On error the previous limits stay in place and the view is refreshed with an error.
            limits = list.sections;
        } else {
            getView().showErrorCode(R.string.error_when_process);
            getView().refresh();
        }
    }

    private void postLimitsResult(SectionList list, RpcError error) {
        Utils.post(() -> onLimitsLoaded(error, list));
    }

    private void onAccountsLoaded(ItemBundle response) {
        accountsLoading = false;
        // The list is replaced by the response entries. An empty list shows the no-account view;
        // otherwise the first entry is preselected, overwriting any account restored from the
        // Bundle.
        if ((accounts = response.entries).isEmpty()) {
            getView().showNoReceivingAccount(ChatManager.getInstance().getUser(userId));
        } else {
            state.receivingAccount = accounts.get(0);
        }
        getView().refreshSendMoney();
    }

    private void postAccountsResult(ItemBundle response, RpcError error) {
        // On error onAccountsLoaded does not run, and only accountsLoading is cleared.
        if (error != null) {
            Utils.post(() -> accountsLoading = false);
            return;
        }
        if (!response.entries.isEmpty()) {
            // Covers are matched by PersonInfo email against FileEntry title; with duplicate
            // emails the last item wins, and entries without a match get a null cover.
            Map<String, PersonInfo> coverMap = new HashMap<>();
            for (PersonInfo info : response.items) {
                coverMap.put(info.email, info);
            }
            for (FileEntry entry : response.entries) {
                entry.cover = coverMap.get(entry.title);
            }
        }
        Utils.post(() -> onAccountsLoaded(response));
    }

    private void onPaymentMethodsReady(ArrayList<SpmFormState> list) {
        methodsLoading = false;
        paymentMethods.clear();
        paymentMethods.addAll(list);
        getView().refreshPaymentMethods();
    }

    /**
     * Mapping runs in the network callback and only the finished list is posted, so paymentMethods
     * is changed only in onPaymentMethodsReady.
     */
    private void onPaymentMethodsLoaded(ItemBundle response, RpcError error) {
        if (error != null) {
            Utils.post(() -> methodsLoading = false);
            return;
        }
        if (!response.entries.isEmpty()) {
            Map<String, PersonInfo> coverMap = new HashMap<>();
            for (PersonInfo info : response.items) {
                coverMap.put(info.email, info);
            }
            for (FileEntry entry : response.entries) {
                entry.cover = coverMap.get(entry.title);
            }
        }
        ArrayList<SpmFormState> states = new ArrayList<>();
        for (FileEntry entry : response.entries) {
            // Each entry is dereferenced through its cover here, so entries without a matching
            // PersonInfo are skipped.
            if (entry.cover == null) {
                continue;
            }
            SpmFormState value = new SpmFormState(entry.pageCount);
            PersonInfo cover = entry.cover;
            // The first marker check is case-sensitive and the second is not. A first-marker match
            // gives a yellow background with dark text; otherwise the background is dark, with
            // deep-orange text when the second marker matches and white text when it does not.
            boolean isMtn = cover.phone.contains("MTN");
            boolean hasOrange = cover.phone.toLowerCase().contains("orange");
            value.bgColor = isMtn ? 0xFFFFCC00 : 0xFF212121;
            value.fgColor = isMtn ? 0xFF212121 : (hasOrange ? ColorUtils.getResolvedColor(R.color.deep_orange_A100) : 0xFFFFFFFF);
            value.displayName = cover.phone;
            // An odd pageIndex uses a fixed string resource and an even one uses the entry
            // summary; for example 3 gives the resource and 4 gives the summary.
            value.orderNumber = (entry.pageIndex & 1) != 0 ? AppShell.E(R.string.ondjoss_number) : entry.summary;
            value.infoUrl = cover.name;
            value.merchantCode = cover.email;
            value.merchantId = entry.author;
            states.add(value);
        }
        Utils.post(() -> onPaymentMethodsReady(states));
    }

    private void onPollResult(Update response, long pts) {
        // The finished poll is cleared first, so a cancelPolling made from inside this handler has
        // nothing left to cancel.
        pendingRequestId = 0;
        pollTask = null;
        // When a status was already recorded, for example through an event, polling stops here
        // without scheduling again.
        if (hasTransactionResult()) {
            AppLog.logMessage("Incorrect state");
            return;
        }
        if (response instanceof TextPayload) {
            TextPayload payload = (TextPayload) response;
            if (handleDebitStatus(payload.pts, payload.title)) {
                return;
            }
        }
        // Any response that is not a TextPayload, or a status that does not produce a result,
        // leads to another poll for the original pts.
        schedulePoll(pts);
    }

    private void postPollResult(long pts, Update next, RpcError error) {
        // The error is not passed on, so a failed status request is handled like any other
        // non-final response.
        Utils.post(() -> onPollResult(next, pts));
    }

    private void requestTransactionStatus(long pts) {
        TimestampValue timestampValue = new TimestampValue();
        timestampValue.timestamp = pts;
        // The request id is kept so that cancelPolling can cancel this request if a new poll or
        // teardown happens first.
        pendingRequestId = getDataManager().performRPCRequest(timestampValue, (next, error) -> postPollResult(pts, next, error));
    }

    /**
     * Requires a selected receiving account. Entering 5000 twice for the same account title sends
     * a single request, while a change to either the amount or the account sends a new one.
     */
    private void requestFees() {
        int receivingAmount = state.amount;
        String receivingAccountName = state.receivingAccount.title;
        if (lastAmount == receivingAmount && Utils.equalsNullSafe(lastReceivingAccount, receivingAccountName)) {
            return;
        }

        lastAmount = receivingAmount;
        lastReceivingAccount = receivingAccountName;
        // A still-running fee request is cancelled so that only the newest inputs produce fees.
        if (feeRequestId != 0) {
            getDataManager().cancelRequest(feeRequestId, false);
        }

        ChatInfo req = new ChatInfo();
        // The amount travels in chatId and the account title in title.
        req.chatId = receivingAmount;
        req.title = receivingAccountName;

        feeRequestId = getDataManager().performRPCRequest(req, (fees, error) -> postFeesResult(fees, error));
        bindRequest(feeRequestId);
    }

    private void requestLimits() {
        if (limitsLoading) {
            return;
        }
        limitsLoading = true;
        TextValue req = new TextValue();
        // Limits are looked up by the current user's country ISO code.
        req.text = getDataManager().getCurrentUser().countryIso;

        int reqId = getDataManager().performRPCRequest(req, (limits, error) -> postLimitsResult(limits, error));
        bindRequest(reqId);
    }

    private void requestAccounts() {
        if (accountsLoading) {
            return;
        }
        accountsLoading = true;

        LimitedValue req = new LimitedValue();
        req.limit = userId;
        // Sets bits 1 and 2 (value 3) and keeps any other bits; limit carries the user id.
        req.mask |= 1 | 2;
        int reqId = getDataManager().performRPCRequest(req, (accounts, error) -> postAccountsResult(accounts, error));
        // The view is refreshed right after accountsLoading is set so that it can show the loading
        // state.
        getView().refreshSendMoney();
        bindRequest(reqId);
    }

    private void requestPaymentMethods() {
        if (methodsLoading) {
            return;
        }
        methodsLoading = true;

        LimitedValue req = new LimitedValue();
        req.mask = 0;
        int reqId = getDataManager().performRPCRequest(req, (response, error) -> onPaymentMethodsLoaded(response, error));
        getView().refreshPaymentMethods();
        methodRequestIds.add(reqId);
        bindRequest(reqId);
    }

    public void saveState(Bundle saver) {
        // The debit id is written before the form fields; both are read back from args by the
        // constructor.
        saver.putInt("ms:pay_req_id", payRequestId);
        this.state.saveTo(saver);
    }

    public void refreshUserState() {
        // Without a user, loading ends and nothing else is shown.
        if (this.userId == 0) {
            getView().setLoadingState(false);
            return;
        }
        // The send-money view opens only on a fresh start; with args present, the restored flow is
        // left as it is.
        if (this.args == null) {
            getView().showSendMoney();
        }
    }

    public String getReceivingAccountLabel() {
        if (this.state.receivingAccount == null) {
            return null;
        }

        // Uses the cover email when there is one and falls back to the account title; the author
        // must have at least four characters.
        String email = state.receivingAccount.cover != null ? state.receivingAccount.cover.email : state.receivingAccount.title;
        String accountId = state.receivingAccount.author;

        return email + " • " + accountId.substring(accountId.length() - 4);
    }

    public String getReference() {
        return state.reference;
    }

    public void reloadPaymentMethods() {
        // The ids are forgotten without being cancelled, and payment methods are fetched again only when
        // the list is empty.
        this.methodRequestIds.clear();
        if (paymentMethods.isEmpty()) {
            requestPaymentMethods();
        }
    }

    public void cancelPendingRequests() {
        // Ids stay in the list after cancelling, so only reloadPaymentMethods clears them.
        for (Integer requestId : methodRequestIds) {
            getDataManager().cancelRequest(requestId, false);
        }
    }

    public SpmFormState getSelectedPaymentMethod() {
        return this.state.paymentMethod;
    }

    public User getUserProfile() {
        return ChatManager.getInstance().getUser(userId);
    }

    public List<SpmFormState> getPaymentMethods() {
        return paymentMethods;
    }

    public String getPendingTransactionId() {
        // Valid only once a pending transaction exists, after an accepted debit or a restore.
        return this.state.pendingTransaction.title;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both subscriptions are removed in onDestroy.
        EventBus.getInstance().subscribe(this, EventBus.EVENT_PAYMENT_STATUS);
        EventBus.getInstance().subscribe(this, EventBus.EVENT_MESSAGES);
    }

    public boolean isDebited() {
        return "DEBITED".equals(state.debitStatus);
    }

    public String getStatusMessage() {
        // A recorded error is mapped to a message string; for example both RECIPIENT_NOT_FOUND and
        // PAYEE_NOT_FOUND give the recipient-not-found text. With no error the success text is
        // returned.
        if (state.debitResult != null) {
            String error = state.debitResult.errorMessage;
            int t;
            switch (error) {
                case "INSUFFICIENT_FUND":
                    t = R.string.dp_status_debit_fund_insufficient;
                    break;

                case "RECIPIENT_NOT_FOUND":
                case "PAYEE_NOT_FOUND":
                    t = R.string.dp_status_debit_recipient_not_found;
                    break;

                case "CANCELLED":
                    t = R.string.dp_status_debit_cancelled;
                    break;

                case "INTERNAL_ERROR":
                case "INIT_FAILED":
                    t = R.string.dp_status_debit_internal_error;
                    break;

                case "BLOCKED":
                    t = R.string.dp_status_debit_user_blocked;
                    break;

                case "INTERNAL_PROCESSING_ERROR":
                    t = R.string.dp_status_debit_could_internal_processing_error;
                    break;

                case "UNSUPPORTED":
                    t = R.string.dp_status_debit_user_unsupported;
                    break;

                case "COULD_NOT_PERFORM_TRANSACTION":
                    t = R.string.dp_status_debit_could_not_perform;
                    break;

                default:
                    t = R.string.error_when_process;
                    break;
            }
            return AppShell.E(t);
        }
        return AppShell.E(R.string.dp_status_credit_success);
    }

    public int getAmount() {
        return state.amount;
    }

    public int getPayRequestId() {
        return payRequestId;
    }

    public void showAccountPicker() {
        if (this.accounts != null && !this.accounts.isEmpty()) {
            getView().showReceivingAccountPicker(ChatManager.getInstance().getUser(userId), this.accounts, state.receivingAccount, this::selectReceivingAccount);
        }
    }

    public void submitPayment(Editable amountText, Editable refText) {
        // Checks run in a fixed order: loading, account, empty field, number, then range. Text
        // that does not parse gives 0 and is reported as a required field.
        if (limitsLoading || accountsLoading) {
            getView().showErrorCode(R.string.please_wait_for_the_loading_to_finish);
            return;
        }
        if (state.receivingAccount == null) {
            getView().showErrorCode(R.string.no_receiving_account);
            return;
        }
        if (Utils.isBlank(amountText)) {
            getView().showAmountError(R.string.field_required);
            return;
        }
        int amount = Utils.parseIntOrZero(amountText.toString().trim());
        if (amount == 0) {
            getView().showAmountError(R.string.field_required);
            return;
        }
        Optional<Section> limit = limits.stream().filter(this::isSelectedAccountLimit).findFirst();
        if (limit.isPresent()) {
            // Both bounds are inclusive. With no limit for the account, the fallback range is 200
            // to 250000, so 150 shows a range error for 200 and 250000.
            if (amount < limit.get().startOffset || amount > limit.get().endOffset) {
                getView().showAmountRangeError(limit.get().startOffset, limit.get().endOffset);
                return;
            }
        } else if (amount < 200 || amount > 250000) {
            getView().showAmountRangeError(200, 250000);
            return;
        }
        // The state is updated only after every check passes, so a rejected entry leaves the
        // previous amount and reference unchanged.
        state.amount = amount;
        state.reference = refText == null ? null : refText.toString().trim();
        requestFees();
        getView().dismissDialog();
        getView().showPaymentMethods();
    }

    public void openAddPaymentMethod() {
        getView().openAddPaymentMethod();
    }

    @Override
    public void onDestroy() {
        cancelPolling();
        EventBus.getInstance().unsubscribe(this, EventBus.EVENT_PAYMENT_STATUS);
        EventBus.getInstance().unsubscribe(this, EventBus.EVENT_MESSAGES);
        super.onDestroy();
    }

    public void selectPaymentMethod(int index) {
        // The index refers to the current paymentMethods list, which a reload may have cleared or
        // replaced.
        state.paymentMethod = this.getPaymentMethods().get(index);
        getView().openPaymentReview();
    }

    public void sendPayment() {
        // The status view is shown before the request is sent and is updated later through
        // refreshTransactionStatus.
        getView().showTransactionStatus();
        FileValue wrapper = new FileValue();
        wrapper.type = state.amount;
        wrapper.name = state.reference;
        // A new random value is used on each call, so two sends of the same form differ in this
        // field.
        wrapper.size = Utils.random.nextLong();
        wrapper.payload = new ContactKey();
        wrapper.payload.userId = this.userId;
        // Requires both a selected payment method and a receiving account.
        wrapper.width = state.paymentMethod.spmHash;
        wrapper.height = state.receivingAccount.pageCount;
        this.payRequestId = getDataManager().performRPCRequest(wrapper, (next, error) -> postDebitResult(next, error));
        bindRequest(this.payRequestId);
    }

    public Measurement findFee(String name) {
        // Returns null while a fee request is in flight, even if older fees are cached, so stale
        // fees are not shown for new inputs.
        if (feeRequestId != 0) {
            return null;
        }
        if (fees != null) {
            for (Measurement impt : fees) {
                if (name.equals(impt.label)) {
                    return impt;
                }
            }
        }
        return null;
    }

    public boolean isDebitPhaseOk() {
        Boolean phaseOk = state.debitPhaseOk;
        // A phase that has not been decided (null) counts as not OK.
        return phaseOk != null && phaseOk;
    }

    public boolean hasDebitPhase() {
        return state.debitPhaseOk != null;
    }

    public boolean hasTransactionResult() {
        // Any recorded status, whether failed, cancelled or debited, counts as a result and stops
        // polling.
        return state.debitStatus != null;
    }

    @Override
    public void onEvent(int id, Object... args) {
        if (id == EventBus.EVENT_PAYMENT_STATUS) {
            // EVENT_PAYMENT_STATUS carries the transaction pts as a long and the status string.
            long pts = (long) args[0];
            String result = (String) args[1];
            // A final status stops polling. Otherwise polling restarts for the pending
            // transaction's pts, which also cancels any status request already in flight.
            boolean handled = handleDebitStatus(pts, result);
            if (handled) {
                cancelPolling();
            } else if (state.pendingTransaction != null && state.pendingTransaction.pts == pts) {
                schedulePoll(pts);
            }
        } else if (id == EventBus.EVENT_MESSAGES) {
            // The dialog id arrives boxed as a Long and is narrowed to int before it is compared
            // with userId.
            int dialogId = (int) (long) (Long) args[0];
            if (dialogId != this.userId) {
                return;
            }
            ArrayList<MessageItem> messages = (ArrayList<MessageItem>) args[1];
            for (MessageItem item : messages) {
                if (item.message.action instanceof ContentInfo) {
                    ContentInfo ci = (ContentInfo) item.message.action;
                    // The view is refreshed once for each message whose action refers to the
                    // pending transaction's pts, so a batch can refresh it more than once.
                    if (this.state != null && this.state.pendingTransaction != null && this.state.pendingTransaction.pts == ci.itemId)
                        getView().refresh();
                }
            }
        }
    }

    public boolean isAccountsLoading() {
        return accountsLoading;
    }

    public boolean isPaymentMethodsLoading() {
        return methodsLoading;
    }

    public void onContactPicked(int requestCode, boolean resultCode, Bundle data) {
        // Only request code 1 with a positive result reloads payment methods. The list is cleared first so
        // reloaded entries are not added to stale ones.
        if (requestCode == 1 && resultCode) {
            // Clearing first also makes paymentMethods empty, so a later reloadPaymentMethods
            // would request them again.
            this.paymentMethods.clear();
            requestPaymentMethods();
        }
    }

    public void ensureAccountsLoaded() {
        // Accounts are fetched only while the list is empty; a successful load replaces the list
        // and makes later calls do nothing.
        if (accounts.isEmpty()) {
            requestAccounts();
        }
    }

    public void onSendMoneyViewDestroyed() {

    }
}
