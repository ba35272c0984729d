/*
 * Loads, sorts and filters contacts from AppDataStore for a PhonebookView, and turns the checked
 * numbers of one contact into a ListPayload. The sorted list built in loadContacts is kept as the
 * base for every later filter, and a CONTACTS_UPDATED event rebuilds it. Row clicks open the
 * number sheet; the sheet's submit comes back through submitSelected and ends in the view's
 * sendResult.
 */
package phonebook;

import android.text.TextUtils;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;

import app.contacts.AppDataStore;
import app.contacts.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import app.util.DateFormatter;
import app.util.Utils;

import net.tl.ListPayload;

import com.cyvevo.ondjoss.ui.base.BasePresenter;

class PhonebookPresenter<V extends PhonebookView> extends BasePresenter<V> {
    private List<Contact> contacts;

    PhonebookPresenter(V view) {
        super(view);
    }

    private void loadContacts() {
        Map<String, Contact> contactSet = AppDataStore.getInstance().contactMap;
        contacts = new ArrayList<>(contactSet.values());
        // Case-insensitive title order, e.g. "adam" before "Bella".
        Collections.sort(contacts, PhonebookPresenter::compareContacts);
        if (contacts.size() == 0) {
            getView().showMessage(R.string.empty_phonebook, null);
        } else {
            getView().showContacts(contacts);
        }
    }

    private static int compareContacts(Contact c1, Contact c2) {
        return c1.buildTitle().compareToIgnoreCase(c2.buildTitle());
    }

    private static boolean matchesQuery(String query, String queryTranslit, Contact c) {
        String name = c.buildTitle().toLowerCase();
        // Matches when the lowercased title, or the numbers joined with ", ", contain the
        // lowercased query; e.g. "ann" matches "Anna Lee". Failing that, the transliterated title
        // is compared with the transliterated query, and this step is skipped if either is null.
        if (name.contains(query) || TextUtils.join(", ", c.phones).contains(query)) {
            return true;
        }
        String translit = DateFormatter.getInstance().transliterate(name);
        return translit != null && queryTranslit != null && translit.contains(queryTranslit);
    }

    public void onContactSelected(Contact contact) {
        getView().showSheet(contact);
    }

    public void submitSelected(Contact contact, boolean[] checked) {
        ListPayload payload = new ListPayload();
        payload.label = contact.buildTitle();
        // checked was sized from phones and is read at the same index as normalizedNumbers and
        // phoneLabels.
        for (int i = 0; i < contact.normalizedNumbers.size(); ++i) {
            if (checked[i]) {
                String pt = contact.phoneLabels.get(i);
                String pn = contact.normalizedNumbers.get(i);
                int phoneType;
                // Each label becomes a fixed numeric code through the same localized comparison
                // the sheet icons use, with 2 for any other label; numbers and codes are appended
                // in parallel.
                if (pt.equalsIgnoreCase(AppShell.getLocalizedString(R.string.phone_work))) {
                    phoneType = 3;
                } else if (pt.equalsIgnoreCase(AppShell.getLocalizedString(R.string.phone_home))) {
                    phoneType = 1;
                } else if (pt.equalsIgnoreCase(AppShell.getLocalizedString(R.string.phone_main))) {
                    phoneType = 12;
                } else {
                    phoneType = 2;
                }
                payload.strings.add(pn);
                payload.ints.add(phoneType);
            }
        }
        if (contact.user != null) {
            // total carries the linked user's id and stays unset when the contact has no user.
            payload.total = contact.user.id;
        }
        getView().sendResult(payload);
    }

    public void filterContacts(String query) {
        List<Contact> contacts;
        // A blank query restores the full sorted list; with no list loaded or an empty one, the
        // empty-phonebook message is shown instead.
        if (this.contacts == null || Utils.isBlank(query)) {
            if (this.contacts == null || this.contacts.size() == 0) {
                getView().showMessage(R.string.empty_phonebook, null);
                return;
            }
            contacts = this.contacts;
        } else {
            final String finalQuery = query.toLowerCase();
            final String queryTranslit = DateFormatter.getInstance().transliterate(finalQuery);
            contacts = this.contacts.stream().filter(s -> matchesQuery(finalQuery, queryTranslit, s)).collect(Collectors.toList());
            if (contacts.size() == 0) {
                // The message shows the query as typed, not its lowercased copy.
                getView().showMessage(R.string.no_result_for, query);
                return;
            }
        }
        getView().showContacts(contacts);
    }

    public void loadOrShow() {
        // While a sync runs and nothing is stored yet, a loading message stands in until
        // CONTACTS_UPDATED triggers loadContacts.
        if (getDataManager().isSyncingContacts() && AppDataStore.getInstance().contactMap.isEmpty()) {
            getView().showMessage(R.string.loading, null);
        } else {
            loadContacts();
        }
    }

    public void onEvent(int eventId, Object... args) {
        if (eventId == EventBus.CONTACTS_UPDATED) {
            loadContacts();
        }
    }
}
