package start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.home;
import static start.Launch.idle;
import static start.Launch.screen;
import static start.Launch.waitFor;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.ui.ListRowView;
import app.wire.Tag;
import standin.server.StandInServer;
import standin.server.TestClient;

/** The contacts tab asks the server for its contact list each time it shows again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsRefreshTest {

    /** The phone book: Lin and Max, both on the app. */
    public static class Phonebook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                rows.addRow(new Object[]{"lk1", "+237650036102", 2, null, "Lin", "com.google"});
                rows.addRow(new Object[]{"lk2", "+237650036103", 2, null, "Max", "com.google"});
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

    private static boolean listed(View view, String name) {
        if (view instanceof ListRowView && view.isShown() && ((ListRowView) view).getData().isPresent()) {
            return ((ListRowView) view).getData().get().getTitle().contains(name);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (listed(((ViewGroup) view).getChildAt(i), name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aContactWhoLeftTheServerIsDroppedWhenTheTabShowsAgain() throws Exception {
        TestClient.signedIn(StandInServer.shared(), "+237650036102", "Lin").close();
        TestClient max = TestClient.signedIn(StandInServer.shared(), "+237650036103", "Max");
        Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
        FragmentActivity root = home("+237650036101");
        // Home asks to read the phone book, its rationale first; the user lets it.
        Dialog rationale = ShadowDialog.getShownDialogs().stream()
                .filter(d -> ScreenDump.find(d.getWindow().getDecorView(), root.getString(R.string._continue)) != null).findFirst().get();
        ScreenDump.find(rationale.getWindow().getDecorView(), root.getString(R.string._continue)).performClick();
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(root).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        root.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        idle();
        root.findViewById(R.id.navigation_contacts).performClick();
        waitFor("Lin and Max in the contacts tab", () -> listed(screen(root), "Lin") && listed(screen(root), "Max"));

        Tag deletion = new Tag();
        deletion.text = "moving on";
        max.call(deletion);
        root.findViewById(R.id.navigation_discusses).performClick();
        idle();
        root.findViewById(R.id.navigation_contacts).performClick();
        waitFor("the contacts tab with Lin", () -> listed(screen(root), "Lin"));
        waitFor("Max dropped from the contacts tab", () -> !listed(screen(root), "Max"));
        ScreenDump.show("contacts-refreshed", screen(root));
        assertTrue("Lin stays", listed(screen(root), "Lin"));
    }
}
