package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import app.chat.message.User;
import app.serial2.ContactEntry;
import app.serial2.ImportedContact;
import app.serial2.ImportedContacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDataStoreTest {

    private static Contact contact(int index, String first, String last, String... numbers) {
        Contact c = new Contact();
        c.index = index;
        c.firstName = first;
        c.lastName = last;
        c.lookupKey = "lk" + index;
        c.normalizedNumbers.addAll(Arrays.asList(numbers));
        return c;
    }

    private static User user(int id, String phone) {
        User u = new User();
        u.id = id;
        u.lookupKey = phone;
        return u;
    }

    /** Answers as the server does: a user for each sent number that belongs to one. */
    private static ImportedContacts answer(ArrayList<ContactEntry> entries, User... users) {
        ImportedContacts reply = new ImportedContacts();
        for (ContactEntry entry : entries) {
            for (User u : users) {
                if (u.lookupKey.equals(entry.email)) {
                    ImportedContact ic = new ImportedContact();
                    ic.userId = u.id;
                    ic.clientId = entry.id;
                    reply.importedContacts.add(ic);
                    if (!reply.items.contains(u)) {
                        reply.items.add(u);
                    }
                }
            }
        }
        return reply;
    }

    @Test
    public void importMatchesPhonebookNumbersToServerUsers() {
        LinkedHashMap<String, Contact> phonebook = new LinkedHashMap<>();
        Contact ann = contact(1, "Ann", "Lee", "+237690000001", "+237690000002");
        Contact bob = contact(2, "Bob", "", "+237690000003");
        Contact carl = contact(3, "carl", "", "+237690000009");
        phonebook.put(ann.lookupKey, ann);
        phonebook.put(bob.lookupKey, bob);
        phonebook.put(carl.lookupKey, carl);

        SparseArray<Contact> byClient = new SparseArray<>();
        HashMap<Long, String> numbers = new HashMap<>();
        ArrayList<ContactEntry> entries = AppDataStore.buildImportEntries(phonebook, byClient, numbers);
        assertEquals(4, entries.size());
        assertEquals("+237690000003", entries.get(2).email);
        assertSame(bob, byClient.get((int) entries.get(2).id));

        ImportedContacts reply = answer(entries, user(10, "+237690000002"), user(20, "+237690000003"));
        HashMap<Integer, Contact> matched = new HashMap<>();
        HashMap<Integer, User> users = new HashMap<>();
        AppDataStore.matchImported(byClient, reply, 0, matched, users);

        assertEquals(2, matched.size());
        assertSame(ann, matched.get(10));
        assertEquals(10, ann.user.id);
        assertSame(bob, matched.get(20));
        assertNull(carl.user);

        AppDataStore store = new AppDataStore();
        store.applyContacts(phonebook, matched);
        assertTrue(store.hasContact(10));
        assertEquals(Arrays.asList("Ann Lee", "Bob"), Arrays.asList(
                store.contactItems.get(0).buildFullName(), store.contactItems.get(1).buildFullName()));
        assertEquals(Arrays.asList("A", "B", "C"), store.sectionKeys);
        assertEquals(3, store.contactMap.size());
    }

    @Test
    public void selfIsNeverAContactAndTheFirstPhonebookEntryKeepsAUser() {
        LinkedHashMap<String, Contact> phonebook = new LinkedHashMap<>();
        Contact first = contact(1, "Mum", "", "+237690000005");
        Contact second = contact(2, "Mother", "", "+237 690000005", "+237690000005");
        Contact me = contact(3, "Me", "", "+237690000007");
        phonebook.put(second.lookupKey, second);
        phonebook.put(first.lookupKey, first);
        phonebook.put(me.lookupKey, me);

        SparseArray<Contact> byClient = new SparseArray<>();
        ArrayList<ContactEntry> entries = AppDataStore.buildImportEntries(phonebook, byClient, new HashMap<>());
        // The same number is sent once, for the contact first in the phone book.
        assertEquals(3, entries.size());

        ImportedContacts reply = answer(entries, user(5, "+237690000005"), user(7, "+237690000007"));
        // The server also names the second contact's other spelling for the same user.
        ImportedContact again = new ImportedContact();
        again.userId = 5;
        again.clientId = 2;
        reply.importedContacts.add(again);

        HashMap<Integer, Contact> matched = new HashMap<>();
        AppDataStore.matchImported(byClient, reply, 7, matched, new HashMap<>());
        assertEquals(1, matched.size());
        assertSame(first, matched.get(5));
        assertNull(second.user);
        assertNull(me.user);
    }
}
