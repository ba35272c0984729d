package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.session.ChatManager;
import standin.server.AppOnServer;

@RunWith(RobolectricTestRunner.class)
public class ContactImportOnServerTest {

    /** The phone book: Ann under Bob's number written the local way, Dan under a number nobody has. */
    public static class Phonebook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                rows.addRow(new Object[]{"lk1", "650 74 00 01", 2, null, "Ann Lee", "com.google"});
                rows.addRow(new Object[]{"lk2", "+237 699 99 99 99", 2, null, "Dan", "com.google"});
            }
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void phonebookNumbersAreMatchedToServerUsers() throws Exception {
        // Signed in from Cameroon: the phone book's local numbers are read as Cameroonian.
        AppOnServer.signIn("+237650730001", "Me");
        int bob = AppOnServer.otherUser("+237650740001", "Bob");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);

        AppDataStore store = new AppDataStore();
        store.syncContacts();
        AppOnServer.waitFor(store::isLoaded);

        assertTrue(store.hasContact(bob));
        assertEquals(1, store.contacts.size());
        assertEquals("Ann Lee", store.contactItems.get(0).buildFullName());
        assertEquals(Arrays.asList("A", "D"), store.sectionKeys);
        assertEquals("Bob", ChatManager.getInstance().getUser(bob).pseudo);
        assertFalse(store.isSyncing());
    }
}
