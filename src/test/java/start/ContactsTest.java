package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.find;
import static start.Launch.home;
import static start.Launch.idle;
import static start.Launch.phonebook;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.tap;
import static start.Launch.waitFor;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.service.ixleza.IxlezaService;
import com.cyvevo.ondjoss.widget.FAB;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import app.contacts.AppDataStore;
import app.main.MainFragment;
import app.people.NewGroupFragment;
import app.ui.MessageBubbleView;
import standin.server.AppOnServer;
import ui.search.ContactSearchFragment;

/** The phone book's people on the app, picked from the program's contact pickers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTest {

    /** Home, signed in, with the phone book imported. */
    static FragmentActivity homeWithContacts(String phone) throws Exception {
        AppOnServer.connect();
        AppOnServer.otherUser("+237650025002", "Bob");
        AppOnServer.otherUser("+237650025003", "Cleo");
        return homeWithPhonebook(phone, 2);
    }

    /** Home, signed in, once this many of the phone book's people are found on the app. */
    static FragmentActivity homeWithPhonebook(String phone, int onApp) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        phonebook("Bob", "+237650025002", "Cleo", "+237650025003", "Dan", "+237699025999");
        FragmentActivity root = home(phone);
        AppDataStore.getInstance().loadContacts();
        waitFor("the phone book imported", () -> AppDataStore.getInstance().contactItems.size() == onApp);
        return root;
    }

    /** The picker's row of this phone-book name. */
    static MessageBubbleView row(View view, String name) {
        if (view instanceof MessageBubbleView && ((MessageBubbleView) view).getData() != null
                && name.equals(((MessageBubbleView) view).getData().firstName)) {
            return (MessageBubbleView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MessageBubbleView found = row(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Drawer, New ixleza, a contact: the request starts and the picker closes, with no invite share. */
    @Test
    public void pickingAContactForIxlezaClosesThePicker() throws Exception {
        FragmentActivity root = homeWithContacts("+237650025001");
        find(screen(root), NavigationView.class).getMenu().performIdentifierAction(R.id.nav_new_ixleza, 0);
        waitFor("the contact picker", () -> shown(root, ContactSearchFragment.class) != null
                && row(screen(root), "Bob") != null);
        ScreenDump.show("ixleza-picker", screen(root));

        // A device has been up longer than the two seconds the launcher waits between requests.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        tap(row(screen(root), "Bob"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(IxlezaService.class.getName(), started.getComponent().getClassName());
        waitFor("the picker closed", () -> shown(root, ContactSearchFragment.class) == null);
        assertNull(shadowOf(root).getNextStartedActivity());
    }

    /** Rooms tab, new room for chosen members, a contact, Add: the picker closes, with no invite share. */
    @Test
    public void pickingMembersClosesThePicker() throws Exception {
        FragmentActivity root = homeWithContacts("+237650025004");
        // The rooms tab offers its FAB once the user's room languages and themes are saved.
        AppOnServer.call(RoomsTest.languages());
        AppOnServer.call(RoomsTest.themes());
        root.findViewById(R.id.navigation_brivovia).performClick();
        idle();
        find(shown(root, MainFragment.class).getView(), FAB.class).performClick();
        waitFor("the new room sheet", () -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String title = root.getString(R.string.brivovia_access_private_members_sheet_title);
        waitFor("the sheet's tiles", () -> ScreenDump.find(sheet, title) != null);
        View tile = ScreenDump.find(sheet, title);
        while (!(tile.getParent() instanceof RecyclerView)) {
            tile = (View) tile.getParent();
        }
        tap(tile);
        waitFor("the members picker", () -> shown(root, NewGroupFragment.class) != null && row(screen(root), "Cleo") != null);
        tap(row(screen(root), "Cleo"));
        ScreenDump.show("members-picker", screen(root));

        Launch.click(root, root.getString(R.string.add));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor("the picker closed", () -> shown(root, NewGroupFragment.class) == null);
        assertNull(shadowOf(root).getNextStartedActivity());
    }
}
