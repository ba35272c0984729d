/*
 * Drives a screen that sends selected transactions to one contact under one chosen account.
 * Transactions are fetched, annotated with a day key and sender name on Utils.stageQueue, and
 * flattened into a list where a header row starts each new day; the user toggles rows into
 * selectedIds. Once accounts are loaded and one is picked, its first row's thumbUrl is used as a
 * phone regex to filter address-book contacts, check manual input and pick among a contact's
 * numbers. Choosing a contact fetches status details for the selected ids, and sending walks the
 * selected transactions one request at a time, tracking a status code per hash. Each RPC callback
 * is re-posted through Utils.post before it touches presenter state.
 */
package app.payments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.SparseArray;

import androidx.collection.LongSparseArray;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import app.chat.message.User;
import app.contacts.AppDataStore;
import app.contacts.Contact;
import app.contacts.ContactLoader;

import app.rpc.EmptyValue;
import app.rpc.GeoArea;
import app.rpc.LongListValue;
import app.rpc.PersonInfo;
import app.rpc.PriceList;
import app.rpc.PriceValue;
import app.rpc.RangeValue;
import app.rpc.Attachment;
import app.rpc.Section;
import app.rpc.SectionList;
import app.rpc.TextValue;

import app.session.ChatManager;

import app.util.AppLog;
import app.util.DateFormatter;
import app.util.Utils;

import app.wire2.TextPayload;

import rpc.RpcError;

import serialization.BinaryReader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Receives CONTACTS_CHANGED and PAYMENT_UPDATED through onEvent, but only after the matching
 * subscribe calls in onCreate and registerContactsListener.
 */
public class PaymentPresenter extends BasePresenter<WithdrawalView> implements EventBus.EventListener {
    /**
     * Set while the account list request is outstanding so requestCurrentUser does not send it
     * twice; cleared in onUserLoaded.
     */
    private boolean fetchingUser;
    /**
     * Set by selectAccount; many methods read rows.get(0).thumbUrl as a phone regex and title as a
     * request and preference key, so they need an account selected first.
     */
    private Section selectedAccount;
    /**
     * Null means stale: getMatchingContacts rebuilds it on the next read.
     */
    private List<Contact> filteredContacts;
    /**
     * Null means not yet read from preferences for the current account.
     */
    private List<Contact> recentContacts;
    private String searchQuery;
    private Contact selectedContact;
    private boolean loadingTransactions;
    /**
     * Id of the outstanding status request, or 0 when none is in flight.
     */
    private int pendingRequestId;

    /**
     * Flat display list mixing header rows (height 1) with transactions; view row indices and
     * toggleSelection index into it.
     */
    private final ArrayList<Attachment> transactions = new ArrayList<>();
    private final LongSparseArray<Attachment> transactionsById = new LongSparseArray<>();
    /**
     * Keyed by the day key computed in prepareTransactions.
     */
    private final SparseArray<ArrayList<Attachment>> transactionsByDate = new SparseArray<>();
    private ArrayList<Section> accounts = new ArrayList<>();
    /**
     * Hashes of the transactions the user picked; kept when the contact changes.
     */
    private final Set<Long> selectedIds = new HashSet<>();
    /**
     * A null value marks an id whose status fetch failed, which keeps areAllDetailsLoaded false.
     */
    private final LongSparseArray<PriceValue> paymentDetails = new LongSparseArray<>();
    /**
     * Per-hash send state: 1 in flight, 2 failed, 3 sent; a missing key reads as 0 in
     * getSendStatus.
     */
    private final LongSparseArray<Integer> sendStatus = new LongSparseArray<>();

    private int activeRequestId = 0;
    private final Bundle extras;
    /**
     * Mode 0 is Context.MODE_PRIVATE; stores recent contacts under one key per account title.
     */
    private final SharedPreferences prefs = AppShell.context.getSharedPreferences("od_payments", 0);
    private final Bundle arguments;

    public PaymentPresenter(WithdrawalView view, Bundle args, Bundle extras) {
        super(view);
        arguments = args;
        this.extras = extras;
    }

    /**
     * True when at least one of the contact's phones fully matches the account regex.
     */
    private static boolean anyPhoneMatches(Pattern pattern, Contact contact) {
        return !contact.phones.isEmpty() && contact.phones.stream().anyMatch(p -> matchesPattern(pattern, p));
    }

    private static int compareByName(Contact a, Contact b) {
        String nameA = a.buildTitle();
        String nameB = b.buildTitle();
        return nameA.compareToIgnoreCase(nameB);
    }

    /**
     * matches() must consume the whole text, so a pattern that fits only part of a number fails.
     */
    private static boolean matchesPattern(Pattern pattern, String text) {
        return pattern.matcher(text).matches();
    }

    /**
     * Builds a contact holding just the typed name as first name and the one typed number.
     */
    private void addManualContact(String phone, String name) {
        Contact contact = new Contact();
        contact.firstName = name;
        contact.phones.add(phone);
        selectContact(contact);
    }

    /**
     * Defers to onUserLoaded through Utils.post instead of touching state inside the RPC callback.
     */
    private void applyAccounts(SectionList response, RpcError error) {
        Utils.post(() -> onUserLoaded(error, response));
    }

    private void applyTransactions(GeoArea response) {
        // The lists are rebuilt from scratch on every fetch, so a refresh replaces rather than
        // appends.
        transactions.clear();
        transactionsById.clear();
        transactionsByDate.clear();
        loadingTransactions = false;

        ChatManager.getInstance().putUsers(response.photos, false);
        for (int i = 0; i < response.places.size(); i++) {
            Attachment tx = response.places.get(i);

            // A repeated hash is skipped; the first occurrence in response order wins.
            if (transactionsById.get(tx.hash) != null) {
                continue;
            }

            // A header is added only when a day key is first seen. For days A, B, A in that order
            // the list becomes header A, tx, header B, tx, tx, so the third row sits under B's
            // header.
            ArrayList<Attachment> group = transactionsByDate.get(tx.width);
            if (group == null) {
                group = new ArrayList<>();
                transactionsByDate.put(tx.width, group);

                Attachment header = new Attachment();
                // Height 1 marks a header row; its path is the formatted date of the first
                // transaction seen that day.
                header.height = 1;
                header.path = DateFormatter.getInstance().formatDate(tx.order);
                transactions.add(header);
            }

            group.add(tx);
            transactions.add(tx);
            transactionsById.put(tx.hash, tx);
        }

        // A payment_id extra that names a loaded transaction preselects it and opens the form
        // instead of refreshing the list.
        if (extras.containsKey("payment_id")) {
            long id = extras.getLong("payment_id");
            if (id > 0 && transactionsById.containsKey(id)) {
                selectedIds.add(id);
                updateListVisibility(true);
                return;
            }
        }
        getView().refreshPendingPayments(-1);
    }

    private void filterAndSortContacts() {
        // Needs selectedAccount; the pattern is compiled once and reused for every contact.
        Pattern pattern = Pattern.compile(selectedAccount.rows.get(0).thumbUrl);
        filteredContacts = AppDataStore.getInstance().contacts.values().stream()
                .filter(c -> anyPhoneMatches(pattern, c))
                .collect(Collectors.toList());
        // Case-insensitive order by built title.
        Collections.<Contact>sort(filteredContacts, (a, b) -> compareByName(a, b));
    }

    private boolean isMyAddress(String phone) {
        // Case-insensitive comparison with the selected contact's first phone.
        return phone.equalsIgnoreCase(selectedContact.phones.get(0));
    }

    private boolean isSelected(Attachment obj) {
        return selectedIds.contains(obj.hash);
    }

    private boolean isValidPhone(String phone) {
        String pattern = selectedAccount.rows.get(0).thumbUrl;
        return Pattern.matches(pattern, phone);
    }

    /**
     * A null contact or null title never matches; otherwise a case-insensitive substring hit in
     * the title or any phone counts. Needs a non-null searchQuery, which callers check first.
     */
    private boolean matchesContact(Contact contact) {
        if (contact == null) {
            return false;
        }
        String title = contact.buildTitle();
        return title != null &&
                (title.toLowerCase().contains(searchQuery.toLowerCase())
                        || contact.phones.stream().anyMatch(p -> matchesQuery(p)));
    }


    private boolean matchesQuery(String text) {
        return text.toLowerCase().contains(searchQuery.toLowerCase());
    }

    private void onTransactionsFetched(GeoArea response, RpcError error) {
        // On failure only the loading flag is cleared; the current lists stay as they were.
        if (error != null || response == null) {
            Utils.post(() -> loadingTransactions = false);
            return;
        }
        Utils.stageQueue.execute(() -> {
            prepareTransactions(response);
        });
    }

    private void prepareTransactions(GeoArea response) {
        // Maps each sender's email to its info; a repeated email keeps the last entry.
        HashMap<String, PersonInfo> userMap = new HashMap<>();

        for (PersonInfo user : response.contacts) {
            userMap.put(user.email, user);
        }

        Calendar calendar = new GregorianCalendar();

        for (Attachment tx : response.places) {
            // tx.order is in seconds; multiplying by 1000L keeps the product in long.
            calendar.setTimeInMillis(tx.order * 1000L);
            int year = calendar.get(Calendar.YEAR);
            int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
            // Packs day and year into one key: day 45 of year Y gives 450000 + Y, so the same day
            // number in two years yields different keys.
            tx.width = dayOfYear * 10000 + year;
            // Each tx.code must be an email present in response.contacts, since the looked-up
            // entry is dereferenced directly.
            tx.url = userMap.get(tx.code).name;
        }

        Utils.post(() -> applyTransactions(response));
    }

    private void onPaymentSent(RpcError error, Attachment tx, int index, List<Attachment> transactions) {
        // The send in progress has answered, so no request is active until the next one starts.
        activeRequestId = 0;

        if (error != null) {
            sendStatus.put(tx.hash, 2);
        } else {
            sendStatus.put(tx.hash, 3);
        }

        getView().refreshWithdrawal();

        // Sends run strictly in sequence: the next starts only after this one's answer, and
        // updateSummary runs after the last.
        if (index < transactions.size() - 1) {
            getView().updateWithdrawalButton();
            sendPaymentAt(transactions, index + 1);
        } else {
            updateSummary();
        }
    }

    private void onPaymentResponse(Attachment tx, int index, List<Attachment> transactions,
                                   TextPayload response, RpcError error) {
        Utils.post(() -> onPaymentSent(error, tx, index, transactions));
    }

    private void onStatusResponse(RpcError error, PriceList response) {
        // Marks the status request finished so hasPendingRequest and areAllDetailsLoaded see it
        // done.
        pendingRequestId = 0;

        if (error != null) {
            // On error, every selected id gets a null entry so areAllDetailsLoaded reports false.
            for (Long key : selectedIds) {
                paymentDetails.put(key, null);
            }

        } else {
            // Entries are stored under each item's amount field, which getPaymentDetails then
            // looks up by transaction hash.
            for (PriceValue item : response.prices) {
                paymentDetails.put(item.amount, item);
            }
        }

        getView().updateWithdrawalButton();
        getView().refreshWithdrawal();
    }

    private void onStatusResult(PriceList response, RpcError error) {
        Utils.post(() -> onStatusResponse(error, response));
    }

    private void onUserLoaded(RpcError error, SectionList response) {
        // Accounts change only on success; after a failure the list stays as it was and
        // updateListVisibility retries while it is empty.
        fetchingUser = false;

        if (error == null && response != null) {
            this.accounts = response.sections;
        }

        getView().refreshWithdrawForm();
    }

    private void requestCurrentUser() {
        if (fetchingUser) {
            return;
        }
        fetchingUser = true;

        TextValue request = new TextValue();
        // The account list is requested for the current user's country code.
        request.text = getDataManager().getCurrentUser().countryIso;

        // Redrawn after fetchingUser is set so the view can read isFetchingUser as loading.
        getView().refreshWithdrawForm();

        int reqId = getDataManager().performRPCRequest(request, (res, err) -> applyAccounts(res, err));
        getDataManager().bindRequestToGuid(reqId, requestGuid);
    }

    private void loadRecentContacts() {
        // Starts from an empty list so a missing preference still leaves a non-null list.
        recentContacts = new ArrayList();
        String jsonVal = prefs.getString("recent_contact" + selectedAccount.title, null);
        if (jsonVal == null) {
            return;
        }
        try {
            // Flag 2 is Base64.NO_WRAP, the same flag saveRecentContacts encodes with.
            byte[] bytes = Base64.decode(jsonVal, 2);

            BinaryReader reader = new BinaryReader(bytes);
            // Layout is a count, then first name, last name, phone and user id per entry, in the
            // order saveRecentContacts writes them.
            int count = reader.readInt(false);
            for (int i = 0; i < count; i++) {
                String firstName = reader.readString(false);
                String lastName = reader.readString(false);
                String phone = reader.readString(false);
                int userId = reader.readInt(false);

                // Entries with a blank phone are dropped.
                if (!Utils.isBlank(phone)) {
                    Contact contact = new Contact();
                    contact.firstName = firstName;
                    contact.lastName = lastName;
                    contact.phones.add(phone);

                    // A user id of 0 means the entry had no linked user.
                    if (userId != 0) {
                        contact.user = ChatManager.getInstance().getUserById(userId);
                    }

                    recentContacts.add(contact);
                }
            }
            reader.close();
        } catch (Throwable th) {
            // A parse failure is logged and entries read before it stay in the list.
            AppLog.logException(th);
        }
    }

    private void requestPaymentStatus() {
        // Cancels the earlier request so only one status request is outstanding.
        if (pendingRequestId != 0) {
            getDataManager().cancelRequest(pendingRequestId, false);
        }

        LongListValue request = new LongListValue();
        request.key = selectedAccount.title;
        // One request covers every selected id under the current account title.
        request.values.addAll(selectedIds);

        pendingRequestId = getDataManager().performRPCRequest(request, (res, err) -> onStatusResult(res, err));
        getView().updateWithdrawalButton();
        getView().refreshWithdrawal();
        bindRequest(pendingRequestId);
    }

    private void requestTransactions() {
        // Ignores calls while a fetch is already running.
        if (loadingTransactions) {
            return;
        }
        loadingTransactions = true;

        EmptyValue request = new EmptyValue();
        getView().refreshPendingPayments(-1);
        int reqId = getDataManager().performRPCRequest(request, (res, err) -> onTransactionsFetched(res, err));
        bindRequest(reqId);
    }

    private void selectContact(Contact contact) {
        selectedContact = contact;
        // Details and statuses belong to the previous contact, so they are cleared before fetching
        // again.
        paymentDetails.clear();
        sendStatus.clear();
        getView().showWithdrawal();
        requestPaymentStatus();
    }

    private void saveRecentContacts() {
        if (recentContacts == null) {
            return;
        }

        // Skips a contact shaped like createSelfContact builds it: null last name and empty first
        // name.
        if (selectedContact.lastName == null && "".equals(selectedContact.firstName)) {
            return;
        }

        // Removes at most one earlier entry with the same number; breaking right after remove
        // avoids advancing the iterator over a modified list.
        for (Contact contact : recentContacts) {
            if (contact.phones.stream().anyMatch(p -> isMyAddress(p))) {
                recentContacts.remove(contact);
                break;
            }
        }

        // Newest contact goes first.
        recentContacts.add(0, selectedContact);

        // Keeps one more entry than fit in a row: with a 68 px item and 340 px usable width,
        // columns is 5 and limit is 6.
        int spacing = Utils.dpToPxRounded(6.0f) * 2;
        int itemWidth = spacing + Utils.dpToPxRounded(56.0f);
        int screenWidth = Utils.screenSize.x - Utils.dpToPxRounded(20);
        int columns = Math.max(screenWidth / itemWidth, 1);
        int limit = columns + 1;

        List<Contact> subset = recentContacts;

        if (subset.size() > limit) {
            subset = recentContacts.subList(0, limit);
        }

        BinaryReader writer = new BinaryReader();
        writer.writeInt(subset.size());

        for (Contact contact : subset) {
            writer.writeString(contact.firstName);
            writer.writeString(contact.lastName);
            writer.writeString(contact.phones.get(0));
            // Writes getMode() for a linked user, read back as the user id by loadRecentContacts;
            // 0 otherwise.
            writer.writeInt(contact.user == null ? 0 : contact.getMode());
        }

        byte[] bytes = writer.toBytes();
        writer.close();

        prefs.edit().putString("recent_contact" + selectedAccount.title, Base64.encodeToString(bytes, 2)).apply();
    }

    private void sendNextPayment() {
        // Retries by clearing all statuses and resending every selected transaction from the
        // start, including ones that were sent.
        sendStatus.clear();
        sendPaymentAt(getUnsentTransactions(), 0);
    }

    /**
     * Needs index within the list; the status is set to 1 before the request so the view shows it
     * in flight.
     */
    private void sendPaymentAt(List<Attachment> transactions, int index) {
        Attachment tx = transactions.get(index);
        RangeValue request = new RangeValue();
        request.start = tx.hash;
        // Each request carries a fresh random long in end.
        request.end = Utils.random.nextLong();
        request.caption = selectedAccount.title;

        request.keys = new ArrayList<>();
        // The recipient is the selected contact's first phone.
        request.keys.add(selectedContact.phones.get(0));

        sendStatus.put(tx.hash, 1);
        activeRequestId = getDataManager().performRPCRequest(request, (res, err) -> onPaymentResponse(tx, index, transactions, res, err));
        getView().refreshWithdrawal();
        getView().updateWithdrawalButton();
        bindRequest(activeRequestId);
    }

    private void selectPhoneNumber(Contact contact, List<String> phones, Integer index) {
        Contact selected = new Contact();
        selected.user = contact.user;
        selected.firstName = contact.firstName;
        selected.lastName = contact.lastName;

        // index is the choice made from the filtered phone list the view was shown.
        selected.phones.add(phones.get(index));

        selectContact(selected);
    }

    public void updateListVisibility(boolean isSummaryVisible) {
        getView().showWithdrawForm(isSummaryVisible);
        // Accounts are fetched lazily the first time the form opens while the list is empty.
        if (accounts.isEmpty()) {
            requestCurrentUser();
        }
    }

    private void updateSelectionState() {
        boolean swipeEnabled = false;
        // Checks only the first id in HashSet iteration order; the button is enabled when that id
        // is a loaded transaction.
        if (!selectedIds.isEmpty() && transactionsById.get(selectedIds.iterator().next()) != null) {
            swipeEnabled = true;
        }
        getView().setPendingContinueEnabled(swipeEnabled);
    }

    private void updateSummary() {
        int total = 0;
        int sent = 0;
        // total counts every attempted hash; sent counts those with status 3.
        for (int i = 0; i < sendStatus.size(); i++) {
            total++;
            if (sendStatus.valueAt(i).intValue() == 3) {
                sent++;
            }
        }
        getView().showCounter(total, sent);

        // With statuses 2, 2 this shows the failure with a retry; with 3, 3 it starts loading;
        // with 3, 2 only the counter updates. With no entries, sent equals total and loading
        // starts.
        if (sent == 0 && total != sent) {
            getView().showWithdrawalFailed(total, sent, () -> sendNextPayment());

        } else if (sent == total) {
            getView().startLoading();
        }
    }

    public void onRefresh() {
        requestTransactions();
    }

    @Override
    public void onEvent(int eventId, Object... args) {
        if (eventId == EventBus.CONTACTS_CHANGED) {
            // Contacts changed, so the filtered list is rebuilt and the form redrawn.
            filterAndSortContacts();
            getView().refreshWithdrawForm();

        } else if (eventId == EventBus.PAYMENT_UPDATED) {
            long value = (Long) args[0];
            String reason = (String) args[1];
        }
    }

    public List<Contact> getMatchingContacts() {
        // Returns null without contacts permission; callers must handle it.
        if (ContactLoader.lacksContactsPermission()) {
            return null;
        }

        if (filteredContacts == null) {
            filterAndSortContacts();
        }

        // With a query, a new filtered list is returned; otherwise the cached list itself.
        if (!Utils.isBlank(searchQuery)) {
            return filteredContacts.stream()
                    .filter(c -> matchesContact(c))
                    .collect(Collectors.toList());
        }
        return filteredContacts;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Only PAYMENT_UPDATED is subscribed here; CONTACTS_CHANGED is added by
        // registerContactsListener.
        EventBus.getInstance().subscribe(this, EventBus.PAYMENT_UPDATED);
    }

    public boolean isLoadingTransactions() {
        return loadingTransactions;
    }

    public boolean isContactsSyncing() {
        // True only while contacts are syncing and none are stored yet.
        return getDataManager().isSyncingContacts() && AppDataStore.getInstance().contacts.isEmpty();
    }

    public boolean hasPendingRequest() {
        return pendingRequestId != 0;
    }

    public Section getSelectedAccount() {
        return selectedAccount;
    }

    public void setSearchQuery(String query) {
        // An unchanged query, including null to null, skips the redraw.
        if (Utils.equalsNullSafe(query, searchQuery)) {
            return;
        }
        this.searchQuery = query;
        getView().refreshWithdrawForm();
    }

    public void registerContactsListener() {
        EventBus.getInstance().subscribe(this, EventBus.CONTACTS_CHANGED);
    }

    @Override
    public void onDestroy() {
        EventBus.getInstance().unsubscribe(this, EventBus.PAYMENT_UPDATED);
        EventBus.getInstance().unsubscribe(this, EventBus.CONTACTS_CHANGED);
        super.onDestroy();
    }

    public void clearSearchQuery() {
        searchQuery = null;
        // Clearing the search also stops contact updates, undoing registerContactsListener.
        EventBus.getInstance().unsubscribe(this, EventBus.CONTACTS_CHANGED);
    }

    public void cancelPendingRequest() {
        if (pendingRequestId != 0) {
            getDataManager().cancelRequest(pendingRequestId, false);
            pendingRequestId = 0;
        }
    }

    public Contact getSelectedContact() {
        return selectedContact;
    }

    public void restoreState(Bundle savedInstanceState) {

    }

    public void loadInitialData() {
        // && binds tighter than ||, so this returns when arguments is set, or when extras exist
        // and hold tx_id.
        if (arguments != null || extras != null && extras.containsKey("tx_id")) {
            return;
        }
        getView().showPendingPayments();
        // Fetches only when nothing has been loaded yet.
        if (transactions.isEmpty()) {
            requestTransactions();
        }
    }

    public boolean isSelectedId(long itemId) {
        return selectedIds.contains(itemId);
    }

    public void selectContactAt(int index) {
        // index refers to the list getMatchingContacts returns now, filtered by any active query.
        Contact contact = getMatchingContacts().get(index);

        // A contact with a single phone is selected without checking it against the account regex.
        if (contact.phones.size() == 1) {
            selectContact(contact);
            return;
        }

        Pattern pattern = Pattern.compile(selectedAccount.rows.get(0).thumbUrl);
        List<String> phones = contact.phones;
        int matchCount = 0;
        int matchIndex = -1;
        // Counts matching phones and remembers the last matching index.
        for (int i = 0; i < phones.size(); i++) {
            String phone = phones.get(i);
            if (pattern.matcher(phone).matches()) {
                matchCount++;
                matchIndex = i;
            }
        }

        if (matchCount == 0) {
            getView().showErrorCode(R.string.error_when_process);
            return;
        }

        // Exactly one match: a copy of the contact is selected holding only that number.
        if (matchCount == 1) {
            Contact selected = new Contact();
            selected.user = contact.user;
            selected.firstName = contact.firstName;
            selected.lastName = contact.lastName;
            selected.phones.add(contact.phones.get(matchIndex));
            selectContact(selected);
            return;
        }

        // The choice index refers to this filtered list: for phones a, b, c where b and c match,
        // choice 1 picks c.
        List<String> filtered = contact.phones.stream()
                .filter(p -> matchesPattern(pattern, p))
                .collect(Collectors.toList());

        getView().showNumberChoices(contact.getShortTitle(), selectedAccount.footer,
                filtered, choice -> selectPhoneNumber(contact, filtered, choice));
    }

    public String getAccountName() {
        return selectedAccount.footer;
    }

    public void showPhonePicker() {
        // The input is validated against the account regex before addManualContact runs.
        getView().promptInput(selectedAccount.footer,
                phone -> isValidPhone(phone),
                (phone, name) -> addManualContact(phone, name));
    }

    public ArrayList<Section> getAccounts() {
        return accounts;
    }

    public void toggleSelection(int index) {
        // index is a flat-list index, which includes header rows.
        Attachment transaction = transactions.get(index);
        if (selectedIds.contains(transaction.hash)) {
            selectedIds.remove(transaction.hash);
        } else {
            selectedIds.add(transaction.hash);
        }
        getView().refreshPendingPayments(index);
        updateSelectionState();
    }

    public List<Contact> getFilteredRecentContacts() {
        if (recentContacts == null) {
            // Loaded lazily on first read after an account change.
            loadRecentContacts();
        }
        if (!Utils.isBlank(searchQuery)) {
            return recentContacts.stream()
                    .filter(contact -> matchesContact(contact))
                    .collect(Collectors.toList());
        }
        return recentContacts;
    }

    public void selectAccount(int index) {
        // Drops both contact caches so they rebuild for the new account's regex and preference
        // key.
        selectedAccount = getAccounts().get(index);
        filteredContacts = null;
        recentContacts = null;
        getView().showContactPicker();
    }

    public void selectRecentContact(int index) {
        Contact contact = getFilteredRecentContacts().get(index);
        selectContact(contact);
    }

    public List<Attachment> getUnsentTransactions() {
        // Returns the selected transactions in display order, whatever their send status.
        return transactions.stream()
                .filter(tx -> isSelected(tx))
                .collect(Collectors.toList());
    }

    public Contact createSelfContact() {
        User currentUser = getDataManager().getCurrentUser();
        // Overrides getInitial to derive the initial from the linked user instead of the name
        // fields.
        Contact contact = new Contact() {
            @Override
            public String getInitial() {
                // reads the contact's own user field
                String name = user.getLookupKey() == null ? user.getPseudo() : user.displayName;
                // Falls back to getPseudo when displayName is null.
                if (name == null) {
                    name = user.getPseudo();
                }
                return Contact.initialOf(name, null);
            }
        };
        contact.title = AppShell.getLocalizedString(R.string.myself);
        contact.phones.add(currentUser.e164Phone);
        contact.lastName = null;
        // This shape lets saveRecentContacts recognize and skip the self contact.
        contact.firstName = "";
        contact.user = currentUser;
        return contact;
    }

    public ArrayList<Attachment> getTransactions() {
        return transactions;
    }

    public void loadContactsWhenReady() {
        getView().withContactsPermission(() -> onContactsReady());
    }

    public void sendAllPayments() {
        // The recent list is saved before sending starts.
        saveRecentContacts();
        sendPaymentAt(getUnsentTransactions(), 0);
    }

    public void selectSelf() {
        selectContact(createSelfContact());
    }

    public PriceValue getPaymentDetails(Attachment obj) {
        return paymentDetails.get(obj.hash);
    }

    public boolean areAllDetailsLoaded() {
        // False while a status request is pending or any entry failed; true when there are no
        // entries at all.
        if (hasPendingRequest()) {
            return false;
        }
        for (int i = 0; i < paymentDetails.size(); i++) {
            if (paymentDetails.valueAt(i) == null) {
                return false;
            }
        }
        return true;
    }

    private void onContactsReady() {
        // Filters now if contacts are loaded; otherwise only starts the store load.
        if (getDataManager().isContactsLoaded()) {
            filterAndSortContacts();
        } else {
            AppDataStore.getInstance().load();
        }
        getView().refreshWithdrawForm();
    }

    public boolean hasPendingSend() {
        for (int i = 0; i < sendStatus.size(); i++) {
            // Any status 1 means a send is still in flight.
            if (sendStatus.valueAt(i).intValue() == 1) {
                return true;
            }
        }
        return false;
    }

    public boolean isCurrentUserPhoneValid() {
        String phone = getDataManager().getCurrentUser().e164Phone;
        // Checks the current user's phone against the account regex; needs an account selected.
        return Pattern.matches(selectedAccount.rows.get(0).thumbUrl, phone);
    }

    public int getSendStatus(Attachment obj) {
        // 0 when the transaction has no send attempt recorded.
        return sendStatus.containsKey(obj.hash) ? sendStatus.get(obj.hash).intValue() : 0;
    }

    public boolean isFetchingUser() {
        return fetchingUser;
    }
}
