package start;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.home;
import static start.Launch.idle;
import static start.Launch.phonebook;
import static start.Launch.screen;
import static start.Launch.touch;
import static start.Launch.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.session.ChatManager;
import app.ui.ListRowView;
import standin.server.StandInServer;
import standin.server.TestClient;

/** Home's contacts tab: the phone book's people on the app, and what their row's menu offers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeContactsTest {

    static ListRowView row(View view, String name) {
        if (view instanceof ListRowView && view.isShown() && ((ListRowView) view).getData().isPresent()
                && ((ListRowView) view).getData().get().getTitle().contains(name)) {
            return (ListRowView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListRowView found = row(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The system asks the user for the permissions last requested, who allows them; the answer
     * comes back as the system's screen's result, which lets the activity ask again.
     */
    private static void allow(FragmentActivity root) {
        Intent asked = shadowOf(root).getNextStartedActivityForResult().intent;
        String[] permissions = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        int[] granted = new int[permissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        shadowOf(root).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, granted));
        idle();
    }

    /** Home asks at once to read the phone book (its rationale first); the user lets it, then opens the contacts tab. */
    /** Home asks to read the phone book, its rationale first; the user lets it. */
    static void letReadContacts(FragmentActivity root) {
        Dialog rationale = ShadowDialog.getShownDialogs().stream()
                .filter(d -> ScreenDump.find(d.getWindow().getDecorView(), root.getString(R.string._continue)) != null).findFirst().get();
        ScreenDump.show("contacts-rationale", rationale.getWindow().getDecorView());
        ScreenDump.find(rationale.getWindow().getDecorView(), root.getString(R.string._continue)).performClick();
        idle();
        allow(root);
    }

    private static FragmentActivity contactsGranted() throws Exception {
        TestClient.signedIn(StandInServer.shared(), "+237650023102", "Kim").close();
        phonebook("Kim", "+237650023102");
        FragmentActivity root = home("+237650023101");
        letReadContacts(root);
        root.findViewById(R.id.navigation_contacts).performClick();
        idle();
        return root;
    }

    @Test
    public void grantingThePermissionBringsTheRegisteredContacts() throws Exception {
        FragmentActivity root = contactsGranted();
        waitFor("Kim in the contacts tab", () -> row(screen(root), "Kim") != null);
        ScreenDump.show("contacts-synced", screen(root));
    }

    /** The start-up dialogs answered top first, notifications then contacts: the phone book is imported with no Refresh. */
    @Test
    public void contactsAllowedAfterNotificationsBringTheRegisteredContacts() throws Exception {
        TestClient.signedIn(StandInServer.shared(), "+237650880012", "Lea").close();
        phonebook("Lea", "+237650880012");
        FragmentActivity root = home("+237650880011");
        View notifications = ShadowDialog.getShownDialogs().stream().map(d -> d.getWindow().getDecorView())
                .filter(d -> ScreenDump.find(d, root.getString(R.string.permission_post_notifications_desc)) != null).findFirst().get();
        ScreenDump.find(notifications, root.getString(R.string._continue)).performClick();
        idle();
        allow(root);
        letReadContacts(root);
        root.findViewById(R.id.navigation_contacts).performClick();
        idle();
        waitFor("Lea in the contacts tab", () -> row(screen(root), "Lea") != null);
    }

    /** A finger held on the row until the list takes it as a long press; the menu sheet it opens. */
    private static View longPressed(FragmentActivity root, View row) {
        touch(root, row, 1000);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ScreenDump.show("contact-menu", sheet);
        return sheet;
    }

    @Test
    public void aBlockedContactsMenuOffersUnblock() throws Exception {
        FragmentActivity root = contactsGranted();
        waitFor("Kim in the contacts tab", () -> row(screen(root), "Kim") != null);
        ScreenDump.find(longPressed(root, row(screen(root), "Kim")), root.getString(R.string.block)).performClick();
        idle();
        ScreenDump.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), root.getString(R.string.block)).performClick();
        idle();
        assertNotNull(ScreenDump.find(longPressed(root, row(screen(root), "Kim")), root.getString(R.string.unblock_s_, "Kim")));
    }
}
