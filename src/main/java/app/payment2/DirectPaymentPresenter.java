/*
 * Drives a direct-payment flow: load payee accounts for the current user's phone, choose a
 * recipient (address book, recent list or typed number) whose phone matches the account's pattern
 * and passes a server check, enter an amount within the account's range, pick a payment option,
 * then submit and follow the transaction to a final status. RPC callbacks go back through
 * Utils.post before presenter state is touched. FormState holds the user's choices and is saved to
 * and restored from a Bundle. Recent recipients are kept per account in SharedPreferences as
 * Base64 binary records. The transaction status arrives from EventBus notifications and from a
 * 5-second poll; the first final status stops both.
 */
package app.payment2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.util.Base64;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import app.chat.message.User;
import app.contacts.AppDataStore;
import app.contacts.Contact;
import app.contacts.ContactLoader;
import app.rpc.ChatInfo;
import app.rpc.FileEntry;
import app.rpc.ItemBundle;
import app.rpc.LimitedValue;
import app.rpc.Measurement;
import app.rpc.MeasurementList;
import app.rpc.PersonInfo;
import app.rpc.QueryValue;
import app.rpc.Section;
import app.rpc.SectionList;
import app.rpc.TextValue;
import app.rpc.TimestampValue;
import app.rpc.UserAccountCheckResult;
import app.rpc.UserCheckRequest;
import app.session.ChatManager;
import app.util.AppLog;
import app.util.ColorUtils;
import app.util.Utils;
import app.wire2.Message;
import app.wire2.TextPayload;
import app.wire2.Update;
import rpc.RpcError;
import serialization.BinaryReader;
import sessionmanager.NetworkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DirectPaymentPresenter extends BasePresenter<PaymentView> implements EventBus.Listener {
    /**
     * Non-null when the presenter is rebuilt from saved state; onFirstLoad opens the direct-pay
     * screen and loads payees only when this is null.
     */
    private final Bundle args;
    private final FormState form;
    private final SharedPreferences prefs;
    /**
     * lastAmount and lastDestination identify the last fee request so requestFees can skip
     * duplicates; a failed load sets them to -1 and null so the same values can be requested
     * again.
     */
    private int lastAmount;
    private String lastDestination;
    /**
     * Id of the in-flight poll RPC, 0 when none; cancelPoll uses it to cancel.
     */
    private int pollRequestId;
    /**
     * Delayed runnable queued by schedulePoll; kept so cancelPoll can remove it before it runs.
     */
    private Runnable pendingPoll;
    private ArrayList<Measurement> feeOptions;
    /**
     * Non-zero while a fee request is in flight; findFee returns null during that time.
     */
    private int feeRequestId;
    /**
     * Set to the RPC id on submit, then 0 after a response and -1 after an error; it is also
     * written to the saved Bundle.
     */
    private int payRequestId;
    private final ArrayList<SpmFormState> paymentOptions = new ArrayList<>();
    /**
     * Filter text for both contact lists; null or blank means no filtering.
     */
    private String query;
    private ArrayList<Section> accounts = new ArrayList<>();
    private boolean loadingAccounts;
    /**
     * Null until sortContacts fills it; selectAccount clears it because the phone pattern depends
     * on the account.
     */
    private List<Contact> contacts;
    /**
     * Null until getFilteredRecent loads it from prefs for the selected account.
     */
    private List<Contact> recentContacts;
    private boolean loadingOptions;
    /**
     * Holds only payment-option request ids; cancelAllRequests cancels them and resetPending
     * forgets them.
     */
    private final ArrayList<Integer> pendingRequestIds = new ArrayList<>();

    public DirectPaymentPresenter(PaymentView view, Bundle args) {
        super(view);
        // All recent-recipient lists share this one preferences file, one key per account title.
        this.prefs = AppShell.applicationContext.getSharedPreferences("od_payments", Context.MODE_PRIVATE);
        this.args = args;
        this.form = new FormState();
        if (args != null) {
            // Restores the submit state so the view can tell that a payment was sent before the
            // rebuild.
            this.payRequestId = args.getInt("dp:pay_req_id", 0);
            form.restore(args);
        }
    }

    /**
     * Replaces the whole option list and ends the loading state; the caller posts it through
     * Utils.post once the list is built.
     */
    private void applyOptions(ArrayList options) {
        loadingOptions = Boolean.FALSE;

        paymentOptions.clear();
        paymentOptions.addAll(options);

        getView().refreshPaymentMethods();
    }

    /**
     * On error or a null list the previous accounts stay. The loading flag is cleared and the view
     * refreshed either way, so the spinner always stops.
     */
    private void onPayeesLoaded(RpcError error, SectionList list) {
        this.loadingAccounts = false;
        if (error == null && list != null) {
            this.accounts = list.sections;
        }
        getView().refreshDirectPay();
    }

    /**
     * The parameter order is the reverse of onPayeesLoaded; the post only moves the work off the
     * RPC callback.
     */
    private void postPayeesLoaded(SectionList list, RpcError error) {
        Utils.post(() -> {
            onPayeesLoaded(error, list);
        });
    }

    /**
     * Returns true only when the status applies to the tracked transaction and a final opsStatus
     * has been set. PENDING, a missing pendingTx or a different pts returns false, so the caller
     * keeps polling. For example, DEBITED sets debitPhaseOk to true but leaves opsStatus null, so
     * it returns false; a later SUCCESS for the same pts sets opsStatus and returns true.
     */
    private boolean applyTransactionStatus(long pts, String status) {
        if ("PENDING".equals(status)) {
            return false;
        } else if (form == null) {
            return false;
        } else if (form.pendingTx == null) {
            return false;
        } else if (form.pendingTx.pts != pts) {
            return false;
        } else {
            if ("CANCELLED".equals(status)) {
                // A failure marks the debit as failed only if no debit result is known yet, so an
                // earlier DEBITED stays true.
                if (!hasDebitResult()) {
                    form.debitPhaseOk = Boolean.FALSE;
                }
                form.error = new RpcError(0, "CANCELLED");
                form.opsStatus = "CANCELLED";
            } else if ("DEBITED".equals(status)) {
                form.debitPhaseOk = Boolean.TRUE;
            } else if ("SCHEDULED".equals(status) || "SUCCESS".equals(status)) {
                // startLoading runs only when the final status changes, so a repeated SUCCESS from
                // the poll and from the event does not restart it.
                if (!status.equals(form.opsStatus)) {
                    getView().startLoading();
                }
                form.debitPhaseOk = Boolean.TRUE;
                form.opsStatus = status;
            } else {
                if (!hasDebitResult()) {
                    form.debitPhaseOk = Boolean.FALSE;
                }
                AppLog.logMessage("UMM... " + status);
                form.opsStatus = status;
                form.error = new RpcError(0, status);
            }
            getView().refreshTransactionStatus();
            return hasStatus();
        }
    }

    /**
     * Always leaves recentContacts non-null, empty when nothing is stored. The record is an int32
     * count, then for each entry first name, last name and phone strings and an int32 uid (0 for
     * no user). Entries with a blank phone are skipped. If decoding throws, the entries read so
     * far are kept and the exception is logged. form.account must be set, since its title is part
     * of the key.
     */
    private void loadRecentContacts() {
        recentContacts = new ArrayList<>();
        String raw = this.prefs.getString("recent_contact_v2_" + form.account.title, null);
        if (raw == null) {
            return;
        }
        try {
            byte[] buffer = Base64.decode(raw, Base64.NO_WRAP);
            BinaryReader reader = new BinaryReader(buffer);
            int count = reader.readInt32(false);
            for (int i = 0; i < count; i++) {
                String firstName = reader.readString(false);
                String lastName = reader.readString(false);
                String phone = reader.readString(false);
                int uid = reader.readInt32(false);
                if (!Utils.isBlank(phone)) {
                    Contact contact = new Contact();
                    contact.firstName = firstName;
                    contact.lastName = lastName;
                    contact.phones.add(phone);
                    if (uid != 0) {
                        contact.user = ChatManager.getInstance().getUser(uid);
                    }
                    this.recentContacts.add(contact);
                }
            }
            reader.cleanup();
        } catch (Throwable ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Sends the transaction pts as a TimestampValue; the reply is handed to onPollResult via
     * postPollResult.
     */
    private void pollStatus(long pts) {
        TimestampValue timestampValue = new TimestampValue();
        timestampValue.timestamp = pts;
        this.pollRequestId = getDataManager().performRPCRequest(timestampValue, (result, error) -> {
            postPollResult(pts, result, error);
        });
    }

    /**
     * On success the response's parent becomes pendingTx, and its pts is the key that later status
     * events and polls must match. The first poll is scheduled after the usual delay rather than
     * sent at once.
     */
    private void onStatusLoaded(RpcError error, Message response) {
        payRequestId = error != null ? -1 : 0;
        if (error != null) {
            form.error = error;
            form.opsStatus = "FAILED";
        } else {
            long timestamp = (form.pendingTx = (TextPayload) response.parent).pts;
            schedulePoll(timestamp);
        }
        getView().refreshTransactionStatus();
    }

    private void postStatusLoaded(Message response, RpcError error) {
        Utils.post(() -> {
            onStatusLoaded(error, response);
        });
    }

    /**
     * Runs in the RPC callback. The list is built here and handed to applyOptions through
     * Utils.post. An error posts only the end of loading.
     */
    private void onOptionsLoaded(ItemBundle result, RpcError error) {
        if (error != null) {
            Utils.post(() -> {
                loadingOptions = Boolean.FALSE;
                getView().refreshPaymentMethods();
            });
            return;
        }
        // Joins each entry to the provider item whose email equals the entry's title; entries
        // without a match get a null cover.
        if (!result.entries.isEmpty()) {
            // Attach each option to its provider account by key
            Map<String, PersonInfo> accounts = new HashMap<>();
            for (PersonInfo account : result.items) {
                accounts.put(account.email, account);
            }
            for (FileEntry option : result.entries) {
                option.cover = accounts.get(option.title);
            }
        }
        ArrayList<SpmFormState> options = new ArrayList<>();
        for (FileEntry condition : result.entries) {
            SpmFormState opt = new SpmFormState(condition.pageCount);
            // The colors come from two substring tests on the provider display name: the first
            // sets the background and a fixed foreground, otherwise the second chooses between a
            // color resource and a fixed value.
            boolean mtn = condition.cover.phone.contains("MTN");
            boolean orange = condition.cover.phone.toLowerCase().contains("orange");
            int fgColor = -14606047;
            opt.bgColor = mtn ? -13312 : -14606047;
            if (!mtn) {
                fgColor = orange ? ColorUtils.getColor(R.color.deep_orange_A100) : -1;
            }
            opt.fgColor = fgColor;
            opt.displayName = condition.cover.phone;
            // The lowest bit of pageIndex chooses the label: an even index (for example 2) shows
            // the entry summary, an odd one (for example 3) shows the localized number string.
            opt.orderNumber = (condition.pageIndex & 1) == 0 ? condition.summary : AppShell.getLocalizedString(R.string.ondjoss_number);
            opt.infoUrl = condition.cover.name;
            opt.merchantCode = condition.cover.email;
            opt.merchantId = condition.author;
            options.add(opt);
        }
        Utils.post(() -> {
            applyOptions(options);
        });
    }

    /**
     * On success the fees are stored and a paymentFeesLoaded notification tells listeners to read
     * them through findFee. On failure the dedupe key is cleared so that retrying the same amount
     * and destination sends a new request.
     */
    private void onFeesLoaded(RpcError error, MeasurementList list) {
        MeasurementList result = list;
        feeRequestId = 0;
        if (error == null && result != null) {
            feeOptions = result.measurements;
            EventBus.getInstance().postNotification(EventBus.paymentFeesLoaded);
            return;
        }
        lastAmount = -1;
        lastDestination = null;
        getView().showSnackbar("Fail to load fees");
    }

    private void postFeesLoaded(MeasurementList result, RpcError error) {
        Utils.post(() -> {
            onFeesLoaded(error, result);
        });
    }

    /**
     * Handles the four outcomes of the recipient check. An RPC error only sets an error title. A
     * failed check either opens a dialog, whose two actions accept the contact as-is or run the
     * check again, or accepts the contact at once when no dialog is wanted. An existing account
     * replaces the contact with one carrying the server's full name and the same phone, so the
     * local name and user are dropped. A missing account shows a dialog that reopens phone input
     * with that number filled in.
     */
    private void onCheckResult(RpcError error, UserAccountCheckResult result, boolean showDialogOnFailure, Contact contact) {
        getView().setContactPickerLoading(false);
        if (error != null) {
            getView().setTitleRes(R.string.error_when_process);
            return;
        } else if (result.gotErrorOnCheck) {
            if (showDialogOnFailure) {
                getView().showCheckFailed(contact.phones.get(0), () -> {
                    submitFromDialog(contact);
                }, () -> {
                    submitAfterConfirm(contact);
                });
                return;
            } else {
                form.contact = contact;
            }
        } else if (result.exists) {
            form.contact = new Contact();
            form.contact.firstName = result.fullName;
            form.contact.phones.add(contact.phones.get(0));
        } else {
            getView().showNonExistingAccount(contact.phones.get(0), form.account.footer, showDialogOnFailure, () -> {
                lookupFirstPhone(contact);
            });
            return;
        }
        getView().showAmount();
    }

    private void postCheckResult(boolean showDialogOnFailure, Contact contact, UserAccountCheckResult result, RpcError error) {
        Utils.post(() -> {
            onCheckResult(error, result, showDialogOnFailure, contact);
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The status observer stays for the presenter's lifetime and is removed in onDestroy;
        // contact events are tied to register and unregister instead.
        EventBus.getInstance().addObserver(this, EventBus.paymentStatusUpdated);
    }

    public void registerListener() {
        EventBus.getInstance().addObserver(this, EventBus.contactsDidLoad);
    }

    public void unregisterListener() {
        // Leaving the contact picker also drops the search text, so both lists are unfiltered next
        // time.
        query = null;
        EventBus.getInstance().removeObserver(this, EventBus.contactsDidLoad);
    }

    /**
     * Cancels only the payment-option requests and does not clear the id list; resetPending does
     * that.
     */
    public void cancelAllRequests() {
        for (Integer requestId : pendingRequestIds) {
            getDataManager().cancelRequest(requestId, false);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels before removing the observer so that no delayed poll runs after destruction.
        cancelPoll();
        EventBus.getInstance().removeObserver(this, EventBus.paymentStatusUpdated);
        super.onDestroy();
    }

    public void selectOption(int idx) {
        // idx indexes the list the view shows from getOptions.
        form.option = getOptions().get(idx);
        getView().showPaymentReview();
    }

    public void selectAccount(int idx) {
        form.account = getAccounts().get(idx);
        // Both contact lists depend on the account, through its phone pattern and its prefs key,
        // so they are rebuilt for the new one.
        contacts = null;
        recentContacts = null;
        getView().showContactPicker();
    }

    /**
     * Needs account, contact, option and amount in form. The recipient is saved to the recent list
     * before the request is sent.
     */
    public void submitPayment() {
        saveRecentContact();

        getView().showTransactionStatus();

        QueryValue queryValue = new QueryValue();
        queryValue.kind = form.amount;
        queryValue.from = form.option.merchantCode;
        queryValue.tags = new ArrayList<>();
        queryValue.tags.add(form.option.merchantId);
        // A fresh random value is sent with each submission.
        queryValue.ttl = Utils.random.nextLong();
        queryValue.to = form.account.title;
        queryValue.extras = new ArrayList<>();
        // The recipient's phone always comes first in extras; the display title is added only when
        // the contact has a first or last name.
        queryValue.extras.add(form.contact.phones.get(0));
        if (!Utils.isBlank(form.contact.firstName) || !Utils.isBlank(form.contact.lastName)) {
            queryValue.extras.add(form.contact.buildTitle());
        }
        queryValue.payload = form.note;
        payRequestId = getDataManager().performRPCRequest(queryValue, (status, error) -> {
            postStatusLoaded(status, error);
        });
        bindRequest(payRequestId);
    }

    /**
     * For paymentStatusUpdated, args[0] is the transaction pts as a Long and args[1] the status
     * string. A final status stops polling; any other outcome reschedules, which restarts the
     * 5-second delay.
     */
    @Override
    public void onEvent(int id, Object... args) {
        if (id == EventBus.contactsDidLoad) {
            sortContacts();
            getView().refreshContactPicker();
        } else if (id == EventBus.paymentStatusUpdated) {
            long pts = (Long) args[0];
            String status = (String) args[1];
            if (applyTransactionStatus(pts, status)) {
                cancelPoll();
            } else {
                schedulePoll(pts);
            }
        }
    }

    /**
     * Clears the poll bookkeeping first, since this request has finished. If a final status is
     * already set, for example from an EventBus update, polling stops. Otherwise a TextPayload
     * result is applied, and if it is still not final the next poll is scheduled with the original
     * pts.
     */
    private void onPollResult(Update result, long pts) {
        pollRequestId = 0;
        pendingPoll = null;
        if (hasStatus()) {
            AppLog.logMessage("Incorrect state");
            return;
        }
        if (result instanceof TextPayload) {
            TextPayload update = (TextPayload) result;
            if (applyTransactionStatus(update.pts, update.title)) {
                return;
            }
        }
        schedulePoll(pts);
    }

    private void postPollResult(long pts, Update result, RpcError error) {
        Utils.post(() -> {
            onPollResult(result, pts);
        });
    }

    /**
     * Cancels first so at most one poll is queued or in flight.
     */
    private void schedulePoll(long pts) {
        cancelPoll();
        pendingPoll = () -> pollStatus(pts);
        Utils.postWithDelay(pendingPoll, 5000L);
    }

    private void cancelPoll() {
        if (pollRequestId != 0) {
            NetworkManager.getInstance().postCancelRequest(pollRequestId, true);
            pollRequestId = 0;
        }
        if (pendingPoll != null) {
            Utils.cancelPosted(pendingPoll);
            pendingPoll = null;
        }
    }

    /**
     * Skips a request when the amount and destination equal the last ones, whether that request is
     * loaded or still loading. An older in-flight request is cancelled so that only the newest
     * result updates feeOptions.
     */
    private void requestFees() {
        int amount = form.amount;
        String destination = form.account.title;
        // Fees are already loaded or loading for this amount and destination
        if (lastAmount == amount && Utils.equalsNullSafe(lastDestination, destination)) {
            return;
        }
        lastAmount = amount;
        lastDestination = destination;
        if (feeRequestId != 0) {
            getDataManager().cancelRequest(feeRequestId, false);
        }
        ChatInfo chatInfo = new ChatInfo();
        // The request carries the amount in chatId and the destination account title in title.
        chatInfo.chatId = amount;
        chatInfo.title = destination;
        feeRequestId = getDataManager().performRPCRequest(chatInfo, (result, error) -> {
            postFeesLoaded(result, error);
        });
        bindRequest(feeRequestId);
    }

    public void onPageSelected(int position, boolean byUser, Bundle extras) {
        // Only a move to page 1 made by the user clears and reloads the options.
        if (position == 1 && byUser) {
            this.paymentOptions.clear();
            requestOptions();
        }
    }

    /**
     * Text that does not parse gives 0. The range is inclusive: with startOffset 100 and endOffset
     * 500, 50 shows the range error and 500 is accepted. The note is trimmed and set only together
     * with a valid amount.
     */
    public void onAmountChanged(Editable s, Editable note1) {
        int amount = Utils.parseIntOrZero(String.valueOf(s));
        Section account = form.account;
        if (amount >= account.startOffset && amount <= account.endOffset) {
            form.amount = amount;
            form.note = note1 == null ? null : note1.toString().trim();
            getView().dismissDialog();
            requestFees();
            getView().showPaymentMethods();
            return;
        }
        getView().showAmountRangeError(account.startOffset, account.endOffset);
    }

    public void onFirstLoad() {
        if (args == null) {
            getView().showDirectPay();
            if (accounts.isEmpty()) {
                requestPayees();
            }
        }
    }

    public void onQuickPay(int position) {
        // position indexes the filtered recent list, matching what the view shows for the current
        // query. Passing true skips the server check, so the amount screen opens directly.
        submitForm(getFilteredRecent().get(position), true, false);
    }

    /**
     * A contact with one phone is checked without the pattern test. With several phones the
     * pattern from the account's first row decides: none matching gives an error, one matching
     * sends a copy holding only that phone, two or more open a choice dialog listing only the
     * matching numbers.
     */
    public void onContactClick(int index) {
        Contact contact = getFilteredContacts().get(index);
        if (contact.phones.size() == 1) {
            submitForm(contact, false, false);
        } else {
            Pattern pattern = Pattern.compile(form.account.rows.get(0).thumbUrl);
            int count = 0;
            int position = -1;
            ArrayList<String> phones = contact.phones;
            for (int i = 0; i < phones.size(); i++) {
                if (pattern.matcher(phones.get(i)).matches()) {
                    count++;
                    position = i;
                }
            }
            if (count == 0) {
                getView().showErrorCode(R.string.error_when_process);
            } else if (count == 1) {
                Contact contact2 = new Contact();
                contact2.user = contact.user;
                contact2.firstName = contact.firstName;
                contact2.lastName = contact.lastName;
                contact2.phones.add(contact.phones.get(position));
                submitForm(contact2, false, false);
            } else {
                List<String> validChoices = contact.phones.stream().filter(v -> matchesPattern(pattern, v)).collect(Collectors.toList());
                getView().showChoices(contact.getShortTitle(), form.account.footer, validChoices, i -> {
                    selectPhoneNumber(contact, validChoices, i);
                });
            }
        }
    }

    /**
     * Compiles the pattern on each call and requires the whole string to match.
     */
    private Boolean matchesPhoneRegex(String v) {
        return Pattern.matches(form.account.rows.get(0).thumbUrl, v);
    }

    public void showPhonePicker(String phone) {
        // The input dialog validates with the account pattern; a confirmed number goes to
        // submitTypedPhone.
        getView().showInput(form.account.footer, phone, (String v) -> {
            return matchesPhoneRegex(v);
        }, (String n) -> {
            submitTypedPhone(n);
        });
    }

    public void onContactPicker() {
        // The contacts are refreshed only after the view has the contacts permission.
        getView().withContactsPermission(() -> {
            refreshContacts();
        });
    }

    public void showHelp() {
        getView().openAddPaymentMethod();
    }

    public void setQuery(String n) {
        // Returns early on an unchanged value so the picker is not refreshed needlessly.
        if (Utils.equalsNullSafe(n, query)) {
            return;
        }
        query = n;
        getView().refreshContactPicker();
    }

    public String getQuery() {
        return query;
    }

    public String getAccountNumber() {
        return form.account.footer;
    }

    public int getPayRequestId() {
        return payRequestId;
    }

    public String getNote() {
        return form.note;
    }

    public int getAmount() {
        return form.amount;
    }

    public SpmFormState getSelectedOption() {
        return form.option;
    }

    public Contact getContact() {
        return form.contact;
    }

    /**
     * Compares case-insensitively with the first phone of the current recipient; saveRecentContact
     * uses it to find an older entry for the same number.
     */
    private boolean isOwnPhone(String a) {
        return (a.equalsIgnoreCase(form.contact.phones.get(0)));
    }

    public Section getSelectedAccount() {
        return form.account;
    }

    /**
     * Case-insensitive substring match on the title or on any phone; query must be non-null, which
     * the blank check in getFilteredRecent ensures.
     */
    private boolean matchesQueryRecent(Contact contact) {
        if (contact == null) {
            return false;
        }
        String tl = contact.buildTitle();
        if (tl == null) {
            return false;
        }
        return (tl.toLowerCase().contains(query.toLowerCase()) || contact.phones.stream().anyMatch(c -> {
            return containsQuery(c);
        }));
    }

    private boolean containsQuery(String t) {
        return t.toLowerCase().contains(query.toLowerCase());
    }

    private static boolean matchesPattern(Pattern phonePattern, String nu) {
        return phonePattern.matcher(nu).matches();
    }

    /**
     * i indexes validChoices, the filtered list shown in the dialog, not the contact's full phone
     * list.
     */
    private void selectPhoneNumber(Contact contact, List<String> validChoices, Integer i) {
        Contact contact2 = new Contact();
        contact2.user = contact.user;
        contact2.firstName = contact.firstName;
        contact2.lastName = contact.lastName;
        contact2.phones.add(validChoices.get(i));
        submitForm(contact2, false, false);
    }

    /**
     * Accepts the contact without a further check and moves to the amount step.
     */
    private void submitFromDialog(Contact contact) {
        form.contact = contact;
        getView().showAmount();
    }

    /**
     * Reopens phone input with the contact's first phone so the user can edit it.
     */
    private void lookupFirstPhone(Contact contact) {
        showPhonePicker(contact.phones.get(0));
    }

    /**
     * Runs the check again with the dialog enabled for a failed check.
     */
    private void submitAfterConfirm(Contact contact) {
        submitForm(contact, false, true);
    }

    /**
     * Returns null while a fee request is in flight, so fees for an earlier amount are not
     * returned, and when none have loaded. Otherwise it does a linear search by label and returns
     * the first match.
     */
    public Measurement findFee(String Id) {
        ArrayList<Measurement> arrayList;
        if (feeRequestId != 0 || (arrayList = feeOptions) == null) {
            return null;
        }
        for (Measurement contributor : arrayList) {
            if (Id.equals(contributor.label)) {
                return contributor;
            }
        }
        return null;
    }

    public List<Contact> getFilteredContacts() {
        // Null signals the missing permission to the view, which is different from an empty list.
        if (ContactLoader.lacksContactsPermission()) {
            return null;
        }
        if (contacts == null) {
            sortContacts();
        }
        // A non-blank query returns a new filtered list; otherwise the shared sorted list itself
        // is returned.
        if (!Utils.isBlank(query)) {
            return (contacts).stream().filter(contact -> {
                return matchesFilter(contact);
            }).collect(Collectors.toList());
        }
        return contacts;
    }

    private boolean containsFilter(String str) {
        return str.toLowerCase().contains(query.toLowerCase());
    }

    /**
     * Same rule as matchesQueryRecent, applied to address-book contacts.
     */
    private boolean matchesFilter(Contact contact) {
        if (contact == null) {
            return false;
        }
        String string = contact.buildTitle();
        if (string == null) {
            return false;
        }
        return (string.toLowerCase().contains(query.toLowerCase())
                || contact.phones.stream().anyMatch(s -> {
            return containsFilter(s);
        }));
    }

    // Keeps only contacts with a phone valid for the selected account, sorted by title
    private void sortContacts() {
        // The pattern comes from the first row of the selected account, as in the contact-click
        // and input checks.
        Pattern format = Pattern.compile(form.account.rows.get(0).thumbUrl);
        contacts = AppDataStore.getInstance().contactsMap.values().stream().filter(contact -> {
            return anyPhoneMatches(format, contact);
        }).sorted((v1, v2) -> {
            return compareLabels(v1, v2);
        }).collect(Collectors.toList());
    }

    /**
     * Case-insensitive order by built title.
     */
    private static int compareLabels(Contact v1, Contact v2) {
        String t1 = v1.buildTitle();
        String t2 = v2.buildTitle();
        return t1.compareToIgnoreCase(t2);
    }

    /**
     * A contact with no phones is dropped, and one matching phone is enough to keep it.
     */
    private static boolean anyPhoneMatches(Pattern format, Contact contact) {
        return !contact.phones.isEmpty() && contact.phones.stream().anyMatch(s -> {
            return patternMatches(format, s);
        });
    }

    private static boolean patternMatches(Pattern format, String s) {
        return format.matcher(s).matches();
    }

    /**
     * The guard stops a second request while one is running. The view is refreshed after the flag
     * is set so it can show loading. The request carries the current user's E.164 phone and is
     * bound to this presenter's requestGuid.
     */
    private void requestPayees() {
        if (loadingAccounts) {
            return;
        }
        this.loadingAccounts = true;
        TextValue textValue = new TextValue();
        textValue.text = getDataManager().getCurrentUser().e164Phone;
        getView().refreshDirectPay();
        int requestId = getDataManager().performRPCRequest(textValue, (result, error) -> {
            postPayeesLoaded(result, error);
        });
        getDataManager().bindRequestToGuid(requestId, this.requestGuid);
    }

    /**
     * The guard stops duplicate loads. The id is recorded so cancelAllRequests can cancel it, and
     * the view is refreshed to show the loading state.
     */
    private void requestOptions() {
        if (loadingOptions) {
            return;
        }
        loadingOptions = Boolean.TRUE;

        LimitedValue limitedValue = new LimitedValue();
        limitedValue.mask = 0;
        int requestId = getDataManager().performRPCRequest(limitedValue, (result, error) -> {
            onOptionsLoaded(result, error);
        });
        getView().refreshPaymentMethods();
        pendingRequestIds.add(requestId);
        bindRequest(requestId);
    }

    /**
     * Forgets the tracked ids without cancelling them, then reloads the options if none have
     * arrived.
     */
    public void resetPending() {
        pendingRequestIds.clear();
        if (paymentOptions.isEmpty()) {
            requestOptions();
        }
    }

    /**
     * When contacts are not loaded yet, loading starts; the contactsDidLoad event then sorts them,
     * but only while registerListener is active.
     */
    private void refreshContacts() {
        if (getDataManager().isContactsLoaded()) {
            sortContacts();
        } else {
            AppDataStore.getInstance().loadContacts();
        }
        getView().refreshContactPicker();
    }

    /**
     * Does nothing if the recent list was never loaded. A typed number has an empty first name and
     * a null last name, so it is not stored. An earlier entry with the same phone is removed, then
     * the recipient goes to the front.
     */
    private void saveRecentContact() {
        if (recentContacts == null) {
            return;
        }
        if (form.contact.lastName == null && "".equals(form.contact.firstName)) {
            return;
        }
        for (Contact contact : recentContacts) {
            if (contact.phones.stream().anyMatch(v -> isOwnPhone(v))) {
                recentContacts.remove(contact);
                break;
            }
        }
        recentContacts.add(0, form.contact);
        // Keep as many entries as fit in one row of the screen, plus one
        int spacingPx = Utils.dpToPxRounded(6.0f);
        int canvasWidth = Utils.screenSize.x - Utils.dpToPxRounded(20);
        // Worked example: a 1080-pixel-wide screen at 3 pixels per dp gives a canvas of 1080 − 60
        // = 1020 and cells of 168 + 2·18 = 204, so 1020 / 204 = 5, plus 1 makes 6 entries. Only
        // the stored copy is cut to this size; the list in memory is not.
        int maxContacts = Math.max(canvasWidth / (Utils.dpToPxRounded(56.0f) + spacingPx * 2), 1) + 1;
        List<Contact> saved = recentContacts;
        if (saved.size() > maxContacts) {
            saved = recentContacts.subList(0, maxContacts);
        }

        // Writes the same layout that loadRecentContacts reads: count, then first name, last name,
        // first phone and uid for each entry.
        BinaryReader out = new BinaryReader();
        out.writeInt(saved.size());
        for (Contact contact : saved) {
            out.writeString(contact.firstName);
            out.writeString(contact.lastName);
            out.writeString(contact.phones.get(0));
            out.writeInt(contact.user == null ? 0 : contact.getMode());
        }
        byte[] base64 = out.toByteArray();
        out.cleanup();
        this.prefs.edit().putString("recent_contact_v2_" + form.account.title, Base64.encodeToString(base64, Base64.NO_WRAP)).apply();
    }

    /**
     * With gofurther the contact is taken as-is. Otherwise the server checks the first phone
     * against the selected account's title while the picker shows loading. The third flag is
     * passed to onCheckResult as showDialogOnFailure.
     */
    private void submitForm(Contact contact, boolean gofurther, boolean somethingWentWrongish) {
        if (gofurther) {
            form.contact = contact;
            getView().showAmount();
        } else {
            getView().setContactPickerLoading(true);
            UserCheckRequest userCheckRequest = new UserCheckRequest();
            userCheckRequest.username = getSelectedAccount().title;
            userCheckRequest.token = contact.phones.get(0);
            bindRequest(getDataManager().performRPCRequest(userCheckRequest, (result, error) -> {
                postCheckResult(somethingWentWrongish, contact, result, error);
            }));
        }
    }

    private void submitTypedPhone(String n) {
        Contact contact = new Contact();
        // The empty first name with no last name is the case that saveRecentContact skips.
        contact.firstName = "";
        contact.phones.add(n);
        submitForm(contact, false, true);
    }

    /**
     * Pairs with the constructor: the same request-id key and the form are read back from the args
     * Bundle.
     */
    public void saveInstanceState(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        bundle.putInt("dp:pay_req_id", payRequestId);
        form.save(bundle);
    }

    public boolean isLoadingAccounts() {
        return loadingAccounts;
    }

    /**
     * Null means the debit phase is unknown, which counts as not debited.
     */
    public boolean isDebited() {
        Boolean bool = form.debitPhaseOk;
        return (bool != null && bool.booleanValue());
    }

    public boolean hasDebitResult() {
        return form.debitPhaseOk != null;
    }

    /**
     * Needs pendingTx, which exists only after a successful submit response or a restore.
     */
    public String getReference() {
        return form.pendingTx.title;
    }

    public List<SpmFormState> getOptions() {
        return this.paymentOptions;
    }

    public ArrayList<Section> getAccounts() {
        return accounts;
    }

    public List<Contact> getFilteredRecent() {
        if (recentContacts == null) {
            loadRecentContacts();
        }
        if (!Utils.isBlank(query)) {
            return recentContacts.stream().filter(ct -> {
                return matchesQueryRecent(ct);
            }).collect(Collectors.toList());
        }
        return recentContacts;
    }

    public boolean isLoadingOptions() {
        return loadingOptions;
    }

    public boolean isContactsSyncing() {
        // Reports syncing only while nothing is cached, so a cached list is shown during a
        // background sync.
        return getDataManager().isSyncingContacts() && AppDataStore.getInstance().contactsMap.isEmpty();
    }

    public boolean isSuccessful() {
        // Both SCHEDULED and SUCCESS count as success.
        return ("SUCCESS".equals(form.opsStatus) || "SCHEDULED".equals(form.opsStatus));
    }

    public boolean hasStatus() {
        return form.opsStatus != null;
    }

    /**
     * An error takes precedence and its message code picks the text; unknown codes use the generic
     * error. With no error, SCHEDULED gives the scheduled text and any other status gives the
     * success text.
     */
    public String getStatusMessage() {
        int status;
        if (form.error != null) {
            String errorMessage = form.error.errorMessage;
            switch (errorMessage) {
                case "INSUFFICIENT_FUND":
                    status = R.string.dp_status_debit_fund_insufficient;
                    break;
                case "CANCELLED":
                    status = R.string.dp_status_debit_cancelled;
                    break;
                case "INTERNAL_ERROR":
                case "INIT_FAILED":
                    status = R.string.dp_status_debit_internal_error;
                    break;
                case "COULD_NOT_PERFORM_TRANSACTION":
                    status = R.string.dp_status_debit_could_not_perform;
                    break;
                case "RECIPIENT_NOT_FOUND":
                case "PAYEE_NOT_FOUND":
                    status = R.string.dp_status_debit_recipient_not_found;
                    break;
                case "INTERNAL_PROCESSING_ERROR":
                    status = R.string.dp_status_debit_could_internal_processing_error;
                    break;
                default:
                    status = R.string.error_when_process;
                    break;
            }
            return AppShell.getLocalizedString(status);
        }
        return AppShell.getLocalizedString("SCHEDULED".equals(form.opsStatus) ? R.string.dp_status_credit_scheduled : R.string.dp_status_credit_success);
    }

    /**
     * Holds the user's choices and transaction progress across a rebuild. debitPhaseOk has three
     * states: null unknown, true debited, false failed.
     */
    private static class FormState {
        private Section account;
        private Contact contact;
        public int amount;
        public String note;
        public SpmFormState option;
        public TextPayload pendingTx;
        public RpcError error;
        public String opsStatus;
        public Boolean debitPhaseOk;

        /**
         * The amount and note are restored only inside the contact branch, and the note only with
         * a non-zero amount. A stored uid that no longer maps to a known user leaves contact.user
         * unset.
         */
        public void restore(Bundle savedInstanceState) {
            if (savedInstanceState == null) {
                return;
            }
            if (savedInstanceState.containsKey("dp_form_method")) {
                byte[] buf = savedInstanceState.getByteArray("dp_form_method");
                if (buf != null) {
                    BinaryReader reader = new BinaryReader(buf);
                    this.account = Section.deserialize(reader, reader.readInt32(false), false);
                    reader.cleanup();
                }
            }
            if (savedInstanceState.containsKey("dp_form_contact_phone")) {
                this.contact = new Contact();
                this.contact.phones.add(savedInstanceState.getString("dp_form_contact_phone"));
                if (savedInstanceState.containsKey("dp_form_contact_fname")) {
                    this.contact.firstName = savedInstanceState.getString("dp_form_contact_fname");
                }
                if (savedInstanceState.containsKey("dp_form_contact_lname")) {
                    this.contact.lastName = savedInstanceState.getString("dp_form_contact_lname");
                }
                if (savedInstanceState.containsKey("dp_form_contact_uid")) {
                    int uid = savedInstanceState.getInt("dp_form_contact_uid");
                    if (uid != 0) {
                        User u = ChatManager.getInstance().getUser(uid);
                        if (u != null) {
                            this.contact.user = u;
                        }
                    }
                }
                if (savedInstanceState.containsKey("dp_form_amount_val")) {
                    int amt = savedInstanceState.getInt("dp_form_amount_val");
                    this.amount = amt;
                    if (amt != 0 && savedInstanceState.containsKey("dp_form_amount_ref")) {
                        this.note = savedInstanceState.getString("dp_form_amount_ref");
                    }
                }
            }
            this.option = SpmFormState.fromBundle(savedInstanceState);
            if (savedInstanceState.containsKey("dp_form_pending_tx")) {
                try {
                    String base = savedInstanceState.getString("dp_form_pending_tx");
                    if (base != null) {
                        BinaryReader reader2 = new BinaryReader(Base64.decode(base, Base64.NO_WRAP));
                        // An int32 is read before the body; when it matches, readFrom reads the
                        // rest.
                        int ptx = reader2.readInt32(false);
                        // Only a serialized pending transaction is restored
                        if (ptx == -757904370) {
                            this.pendingTx = new TextPayload();
                            this.pendingTx.readFrom(reader2, false);
                        } else {
                            this.pendingTx = null;
                        }
                        reader2.cleanup();
                    }
                } catch (Throwable ex) {
                    AppLog.logException(ex);
                    // A pendingTx that cannot be decoded is dropped, not kept half-read.
                    this.pendingTx = null;
                }
            }
            if (savedInstanceState.containsKey("dp_form_error_tx")) {
                try {
                    String base2 = savedInstanceState.getString("dp_form_error_tx");
                    if (base2 != null) {
                        BinaryReader reader3 = new BinaryReader(Base64.decode(base2, Base64.NO_WRAP));
                        // The leading int32 is read and discarded without a check, unlike the
                        // pendingTx tag.
                        reader3.readInt32(false);
                        this.error = new RpcError();
                        this.error.readFrom(reader3, false);
                        reader3.cleanup();
                    }
                } catch (Throwable ex2) {
                    AppLog.logException(ex2);
                    this.error = null;
                }
            }
            if (savedInstanceState.containsKey("dp_form_deb_ops_status")) {
                this.opsStatus = savedInstanceState.getString("dp_form_deb_ops_status");
            }
            if (savedInstanceState.containsKey("dp_form_debit_phase_ok")) {
                // The false default is never used, since the key was just found.
                this.debitPhaseOk = Boolean.valueOf(savedInstanceState.getBoolean("dp_form_debit_phase_ok", false));
            }
        }

        /**
         * Mirrors restore key by key. Blank names are not stored, so they come back null. A zero
         * amount is not stored, and with it goes the note.
         */
        public void save(Bundle savedInstanceState) {
            if (savedInstanceState == null) {
                return;
            }
            if (this.account != null) {
                BinaryReader output = new BinaryReader();
                this.account.writeTo(output);
                savedInstanceState.putByteArray("dp_form_method", output.toByteArray());
                output.cleanup();
            }
            if (this.contact != null) {
                savedInstanceState.putString("dp_form_contact_phone", this.contact.phones.get(0));
                if (!Utils.isBlank(this.contact.firstName)) {
                    savedInstanceState.putString("dp_form_contact_fname", this.contact.firstName);
                }
                if (!Utils.isBlank(this.contact.lastName)) {
                    savedInstanceState.putString("dp_form_contact_lname", this.contact.lastName);
                }
                if (this.contact.user != null) {
                    savedInstanceState.putInt("dp_form_contact_uid", this.contact.getMode());
                }
            }
            if (this.amount != 0) {
                savedInstanceState.putInt("dp_form_amount_val", this.amount);
                if (this.note != null) {
                    savedInstanceState.putString("dp_form_amount_ref", this.note);
                }
            }
            SpmFormState spmFormState = this.option;
            if (spmFormState != null) {
                spmFormState.toBundle(savedInstanceState);
            }
            if (this.pendingTx != null) {
                BinaryReader ptxo = new BinaryReader();
                this.pendingTx.writeTo(ptxo);
                savedInstanceState.putString("dp_form_pending_tx", Base64.encodeToString(ptxo.toByteArray(), Base64.NO_WRAP));
                ptxo.cleanup();
            }
            if (this.error != null) {
                BinaryReader errout = new BinaryReader();
                this.error.writeTo(errout);
                savedInstanceState.putString("dp_form_error_tx", Base64.encodeToString(errout.toByteArray(), Base64.NO_WRAP));
                errout.cleanup();
            }
            // Written even when null, so restore finds the key and sets opsStatus back to null.
            savedInstanceState.putString("dp_form_deb_ops_status", this.opsStatus);
            if (this.debitPhaseOk != null) {
                savedInstanceState.putBoolean("dp_form_debit_phase_ok", this.debitPhaseOk.booleanValue());
            }
        }
    }
}
