package app.contacts;

import android.util.SparseArray;

import app.chat.message.Chat;
import app.chat.message.User;
import app.serial2.ContactEntry;
import app.serial2.ContactGroup;
import app.serial2.ContactIdList;
import app.serial2.ContactIdListFactory;
import app.serial2.ContactListItem;
import app.serial2.ImportedContact;
import app.serial2.ImportedContacts;
import app.session.ChatManager;
import app.settings.AppPreferences;
import app.util.AppLog;
import app.util.Utils;
import app.wire.schema.CompositeResponse;
import app.wire.schema.IdListBase;
import app.wire.schema.ProgressResponse;

import com.cyvevo.ondjoss.components.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rpc.RpcError;
import sessionmanager.NetworkManager;

/**
 * The app's contact store: the address-book contacts that are users, by user id. After a long
 * network pause they are stale until synced again.
 * <p>
 * A sync reads the phone book, sends each number with a client id in ContactGroup requests, and
 * matches the server's ImportedContact answers (user id, client id) back to the phone-book
 * contact that number came from. It also keeps the privacy rules per rule type.
 */
public class AppDataStore {

    /** Numbers sent per import request. */
    static final int IMPORT_BATCH = 500;

    /** Privacy rule types the privacy screens show: stories, presence, groups, calls, picture, relay. */
    static final byte[] PRIVACY_TYPES = {0, 1, 2, 3, 4, 6};

    private static volatile AppDataStore instance;

    /** Phone-book contacts matched to a user, by user id. */
    public final ConcurrentHashMap<Integer, Contact> contacts = new ConcurrentHashMap<>();

    /** Every phone-book contact, by lookup key. */
    public final ConcurrentHashMap<String, Contact> contactMap = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Contact> contactsMap = contactMap;

    /** Rows of the contacts that are users, sorted by name. The list is kept and refilled in place. */
    public final ArrayList<ContactListItem> contactItems = new ArrayList<>();

    /** Initials of the phone-book contacts in list order, and the contacts under each. */
    public final ArrayList<String> sectionKeys = new ArrayList<>();
    public final HashMap<String, ArrayList<Contact>> contactsBySection = new HashMap<>();

    private final SparseArray<ArrayList<IdListBase>> privacyRules = new SparseArray<>();
    private final boolean[] privacyLoading = new boolean[8];

    /** Restricted users shown on screen; a contact-list refresh brings their full data. */
    private final HashSet<Integer> shownRestricted = new HashSet<>();

    private volatile boolean contactsStale;
    private volatile boolean contactsUpdated;
    private volatile boolean loaded;
    private volatile boolean loading;
    private volatile boolean syncing;
    private volatile boolean refreshing;
    /** The phone book of the running sync; its answers are dropped once this changes. */
    private volatile HashMap<String, Contact> syncingPhonebook;

    public static AppDataStore getInstance() {
        AppDataStore local = instance;
        if (local == null) {
            synchronized (AppDataStore.class) {
                local = instance;
                if (local == null) {
                    instance = local = new AppDataStore();
                }
            }
        }
        return local;
    }

    public static AppDataStore instance() {
        return getInstance();
    }

    public boolean hasContact(int userId) {
        return contacts.containsKey(userId);
    }

    public boolean isInContactList(int userId) {
        return contacts.containsKey(userId);
    }

    public boolean isContact(int userId) {
        return contacts.containsKey(userId);
    }

    /**
     * Whether the user is the one signed in on this device.
     */
    public static boolean isSelf(User user) {
        User current = AppPreferences.getInstance().getCurrentUser();
        return user != null && current != null && current.id == user.id;
    }

    public void onNetworkResumed() {
        contactsStale = true;
    }

    /** Whether a first contact load is running, the list being still empty. */
    public boolean isLoading() {
        return loading;
    }

    /** Whether the privacy rules of the type are being loaded. */
    public boolean isLoading(byte type) {
        return type >= 0 && type < privacyLoading.length && privacyLoading[type];
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isSyncing() {
        return syncing;
    }

    /**
     * Marks the phone book as to be imported again at the next load (a new account or number).
     */
    public void setContactsUpdated(boolean updated) {
        contactsUpdated = updated;
    }

    /** Loads the contacts unless a current list is already held. */
    public void loadContacts() {
        if (!loaded || contactsStale || contactsUpdated) {
            syncContacts();
        }
    }

    public void load() {
        loadContacts();
    }

    /** A contact was saved to the phone book: imports the phone book again. */
    public void save() {
        syncContacts();
    }

    /** Forgets the contacts and imports the phone book again, e.g. after signing in. */
    public void reload(boolean clear) {
        if (clear) {
            clearContacts();
        }
        syncContacts();
    }

    /**
     * Forgets the contacts and the privacy rules. While signed in the privacy rules are asked for
     * again, so the screens that wait on them see them loading.
     */
    public void reset() {
        clearContacts();
        synchronized (privacyRules) {
            privacyRules.clear();
        }
        EventBus.getInstance().post(EventBus.CONTACTS_RESET);
        if (AppPreferences.getInstance().getCurrentUser() != null) {
            loadPrivacySettings();
        }
    }

    private void clearContacts() {
        syncingPhonebook = null;
        contacts.clear();
        contactMap.clear();
        contactItems.clear();
        sectionKeys.clear();
        contactsBySection.clear();
        shownRestricted.clear();
        loaded = false;
        syncing = false;
        loading = false;
    }

    /**
     * Reads the phone book on the phone-book queue and imports its numbers. One sync runs at a
     * time.
     */
    public void syncContacts() {
        if (syncing) {
            return;
        }
        syncing = true;
        loading = !loaded;
        Utils.phonebookQueue.postRunnable(() -> {
            HashMap<String, Contact> phonebook = ContactLoader.loadPhoneContacts();
            syncingPhonebook = phonebook;
            importPhonebook(phonebook);
        });
    }

    /**
     * Sends the phone book's numbers in batches; the answers are put together by onDispatch.
     */
    void importPhonebook(HashMap<String, Contact> phonebook) {
        SparseArray<Contact> byClient = new SparseArray<>();
        HashMap<Long, String> numbers = new HashMap<>();
        ArrayList<ContactEntry> entries = buildImportEntries(phonebook, byClient, numbers);
        HashMap<Integer, Contact> matched = new HashMap<>();
        HashMap<Integer, User> users = new HashMap<>();
        if (entries.isEmpty()) {
            Utils.runOnUiThread(() -> finishSync(phonebook, matched, users, true, true));
            return;
        }
        ArrayList<ContactGroup> batches = new ArrayList<>();
        for (int start = 0; start < entries.size(); start += IMPORT_BATCH) {
            ContactGroup request = new ContactGroup();
            request.contacts = new ArrayList<>(entries.subList(start, Math.min(entries.size(), start + IMPORT_BATCH)));
            batches.add(request);
        }
        ArrayList<Long> retry = new ArrayList<>();
        HashMap<ContactGroup, Boolean> answered = new HashMap<>();
        for (ContactGroup request : batches) {
            NetworkManager.getInstance().sendRequest(request, new EventDispatcher(this, byClient, phonebook, request,
                    batches.size(), matched, users, true, numbers, retry, answered));
        }
    }

    /**
     * One import entry per number of each phone-book contact, numbered from 1 in the phone
     * book's order; byClient and numbers say which contact and number each client id stands for.
     * The number goes in the entry's third text field.
     */
    static ArrayList<ContactEntry> buildImportEntries(Map<String, Contact> phonebook, SparseArray<Contact> byClient, Map<Long, String> numbers) {
        ArrayList<Contact> ordered = new ArrayList<>(phonebook.values());
        Collections.sort(ordered, (a, b) -> Integer.compare(a.index, b.index));
        ArrayList<ContactEntry> entries = new ArrayList<>();
        HashSet<String> sent = new HashSet<>();
        int clientId = 0;
        for (Contact contact : ordered) {
            for (String number : contact.normalizedNumbers) {
                if (number == null || !sent.add(number)) {
                    continue;
                }
                ContactEntry entry = new ContactEntry();
                entry.id = ++clientId;
                entry.firstName = contact.firstName != null ? contact.firstName : "";
                entry.lastName = contact.lastName != null ? contact.lastName : "";
                entry.email = number;
                entries.add(entry);
                byClient.put(clientId, contact);
                numbers.put(entry.id, number);
            }
        }
        return entries;
    }

    /**
     * The matching rule: each imported contact names the client id of a number that was sent and
     * the user that number belongs to. That user becomes the contact's user. The signed-in user
     * is never a contact, and a user reached by two phone-book contacts keeps the first one in
     * the phone book.
     */
    static void matchImported(SparseArray<Contact> byClient, ImportedContacts reply, int selfId,
                              HashMap<Integer, Contact> matched, HashMap<Integer, User> users) {
        for (User user : reply.items) {
            if (user != null) {
                users.put(user.id, user);
            }
        }
        for (ImportedContact imported : reply.importedContacts) {
            if (imported == null || imported.userId == selfId) {
                continue;
            }
            Contact contact = byClient.get((int) imported.clientId);
            User user = users.get(imported.userId);
            if (contact == null || user == null) {
                continue;
            }
            Contact previous = matched.get(user.id);
            if (previous != null && previous != contact && previous.index <= contact.index) {
                continue;
            }
            if (previous != null && previous != contact) {
                previous.user = null;
            }
            contact.user = user;
            matched.put(user.id, contact);
        }
    }

    /**
     * Reply to one import batch. When every batch has answered, the result is applied on the UI
     * thread, replacing the contacts held or added to them; when any failed, the contacts held
     * so far stay.
     */
    static void onDispatch(AppDataStore owner, SparseArray<Contact> byClient, HashMap<String, Contact> phonebook, ContactGroup request,
                           int batchCount, HashMap<Integer, Contact> matched, HashMap<Integer, User> users, boolean replace,
                           HashMap<Long, String> numbers, ArrayList<Long> retry, HashMap<ContactGroup, Boolean> answered,
                           ImportedContacts response, RpcError error) {
        boolean ok;
        synchronized (answered) {
            if (error == null && response != null) {
                User self = AppPreferences.getInstance().getCurrentUser();
                matchImported(byClient, response, self != null ? self.id : 0, matched, users);
                // Client ids the server did not take this time; the next sync sends them again.
                for (Long id : response.ids) {
                    retry.add(id);
                    AppLog.logDetail("AppDataStore", "not imported: " + numbers.get(id));
                }
            } else if (error != null) {
                AppLog.logDetail("AppDataStore", "import failed: " + error.errorMessage);
            }
            answered.put(request, error == null && response != null);
            if (answered.size() < batchCount) {
                return;
            }
            ok = !answered.containsValue(false);
        }
        final boolean success = ok;
        Utils.runOnUiThread(() -> owner.finishSync(phonebook, matched, users, success, replace));
    }

    private void finishSync(HashMap<String, Contact> phonebook, HashMap<Integer, Contact> matched, HashMap<Integer, User> users,
                            boolean success, boolean replace) {
        if (phonebook != syncingPhonebook) {
            return;
        }
        syncingPhonebook = null;
        syncing = false;
        loading = false;
        if (success) {
            if (!users.isEmpty()) {
                ChatManager.getInstance().putUsers(new ArrayList<>(users.values()), false);
            }
            HashMap<Integer, Contact> result = new HashMap<>(matched);
            if (!replace) {
                for (Map.Entry<Integer, Contact> entry : contacts.entrySet()) {
                    result.putIfAbsent(entry.getKey(), entry.getValue());
                }
            }
            applyContacts(phonebook, result);
            contactsStale = false;
            contactsUpdated = false;
            loaded = true;
            EventBus bus = EventBus.getInstance();
            bus.post(EventBus.CONTACTS_LOADED);
            bus.post(EventBus.CONTACTS_UPDATED);
            bus.post(EventBus.CONTACTS_CHANGED);
            bus.post(EventBus.contactsDidLoad);
            bus.post(EventBus.listReloaded);
        }
        EventBus.getInstance().post(EventBus.CONTACTS_SYNC_ENDED);
    }

    /**
     * Replaces the held contacts with the phone book and its matches: the sections over the whole
     * phone book, the rows over the contacts that are users.
     */
    void applyContacts(Map<String, Contact> phonebook, Map<Integer, Contact> matched) {
        contactMap.clear();
        contactMap.putAll(phonebook);
        contacts.clear();
        contacts.putAll(matched);

        HashMap<String, ArrayList<Contact>> sections = new HashMap<>();
        ArrayList<Contact> all = new ArrayList<>(phonebook.values());
        Collections.sort(all, (a, b) -> a.buildTitle().compareToIgnoreCase(b.buildTitle()));
        for (Contact contact : all) {
            String key = contact.getInitial();
            ArrayList<Contact> list = sections.get(key);
            if (list == null) {
                sections.put(key, list = new ArrayList<>());
            }
            list.add(contact);
        }
        ArrayList<String> keys = new ArrayList<>(sections.keySet());
        Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
        contactsBySection.clear();
        contactsBySection.putAll(sections);
        sectionKeys.clear();
        sectionKeys.addAll(keys);

        ArrayList<ContactListItem> items = new ArrayList<>();
        for (Map.Entry<Integer, Contact> entry : matched.entrySet()) {
            Contact contact = entry.getValue();
            ContactListItem item = new ContactListItem();
            item.userId = entry.getKey();
            item.lookupKey = contact.lookupKey;
            item.firstName = contact.firstName;
            item.lastName = contact.lastName;
            item.__letter = Contact.initialOf(contact.firstName, contact.lastName);
            items.add(item);
        }
        Collections.sort(items, (a, b) -> a.buildFullName().compareToIgnoreCase(b.buildFullName()));
        contactItems.clear();
        contactItems.addAll(items);
    }

    /**
     * Asks the server for its contact list: the users there are refreshed, and contacts whose user
     * the server no longer lists are dropped. A user it now lists for a phone-book number is added.
     */
    public void refresh() {
        if (refreshing) {
            return;
        }
        refreshing = true;
        NetworkManager.getInstance().sendRequest(new ContactIdListFactory(), (response, error) -> Utils.runOnUiThread(() -> {
            refreshing = false;
            if (error == null && response != null) {
                applyServerContacts(response);
            }
        }));
    }

    private void applyServerContacts(ContactIdList response) {
        if (!response.items.isEmpty()) {
            ChatManager.getInstance().putUsers(response.items, false);
        }
        HashMap<Integer, User> users = new HashMap<>();
        for (User user : response.items) {
            users.put(user.id, user);
        }
        HashMap<Integer, Contact> matched = new HashMap<>();
        for (Map.Entry<Integer, Contact> entry : contacts.entrySet()) {
            if (!response.ids.contains(entry.getKey())) {
                continue;
            }
            User user = users.get(entry.getKey());
            if (user != null) {
                entry.getValue().user = user;
            }
            matched.put(entry.getKey(), entry.getValue());
        }
        // A user now listed for a phone-book number goes to the first contact holding it, as at the import.
        ArrayList<Contact> ordered = new ArrayList<>(contactMap.values());
        Collections.sort(ordered, (a, b) -> Integer.compare(a.index, b.index));
        for (User user : response.items) {
            for (Contact contact : ordered) {
                if (response.ids.contains(user.id) && !matched.containsKey(user.id) && contact.normalizedNumbers.contains(user.e164Phone)) {
                    contact.user = user;
                    matched.put(user.id, contact);
                }
            }
        }
        shownRestricted.clear();
        applyContacts(new HashMap<>(contactMap), matched);
        EventBus.getInstance().post(EventBus.CONTACTS_LOADED);
        EventBus.getInstance().post(EventBus.CONTACTS_UPDATED);
        EventBus.getInstance().post(EventBus.CONTACTS_SYNC_ENDED);
    }

    /**
     * A restricted user came on screen: the contact list is asked for once, to bring its data.
     */
    public void loadUser(User user) {
        if (user == null || !user.isRestricted() || !shownRestricted.add(user.id)) {
            return;
        }
        refresh();
    }

    /** The row of a user left the screen. */
    public void recycleUser(User user) {
        if (user != null) {
            shownRestricted.remove(user.id);
        }
    }

    public void removeUser(User user) {
        recycleUser(user);
    }

    /** Loads the privacy rules when the story rules are neither held nor loading. */
    public void preload() {
        boolean held;
        synchronized (privacyRules) {
            held = privacyRules.get(0) != null;
        }
        if (!held && !isLoading((byte) 0)) {
            loadPrivacySettings();
        }
    }

    /**
     * Asks the server for the rules of every privacy type the screens show.
     */
    public void loadPrivacySettings() {
        for (byte type : PRIVACY_TYPES) {
            if (privacyLoading[type]) {
                continue;
            }
            privacyLoading[type] = true;
            ProgressResponse request = new ProgressResponse();
            request.progress = type;
            NetworkManager.getInstance().sendRequest(request, (response, error) -> Utils.runOnUiThread(() -> onPrivacyLoaded(type, response, error)));
        }
        EventBus.getInstance().post(EventBus.LOADING_EVENT);
    }

    private void onPrivacyLoaded(byte type, CompositeResponse response, RpcError error) {
        privacyLoading[type] = false;
        if (error == null && response != null) {
            ChatManager.getInstance().putUsers(response.labels, false);
            ChatManager.getInstance().putChats(response.entries, false);
            setPrivacyRules(response.actions, type);
        }
        EventBus.getInstance().post(EventBus.LOADING_EVENT);
    }

    /** The rules held for the type; empty when none are held. */
    public ArrayList<IdListBase> getPrivacyRules(byte type) {
        synchronized (privacyRules) {
            ArrayList<IdListBase> rules = privacyRules.get(type);
            return rules != null ? rules : new ArrayList<>();
        }
    }

    public void setPrivacyRules(ArrayList<IdListBase> rules, byte type) {
        synchronized (privacyRules) {
            privacyRules.put(type, rules != null ? new ArrayList<>(rules) : new ArrayList<>());
        }
        EventBus.getInstance().post(EventBus.PRIVACY_RULES_UPDATED, type);
    }

    public void putPrivacyRules(ArrayList<IdListBase> rules, byte type) {
        setPrivacyRules(rules, type);
    }
}
