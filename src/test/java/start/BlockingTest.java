package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.home;
import static start.Launch.idle;
import static start.Launch.launch;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.widget.DualTextRow;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.blockedcontacts.BlockedContactsFragment;
import app.contacts.AppDataStore;
import app.main.MainFragment;
import app.privacy.PrivacyFragment;
import app.session.ChatManager;
import app.settings.AppPreferences;
import app.ui.ConversationItemView;
import messages.GetMessageHistoryV2;
import peers.ContactKey;
import protocol.ProfilePacket;
import standin.server.AppOnServer;
import standin.server.StandInServer;
import standin.server.TestClient;
import userpicker.UserPickerFragment;

/** Blocking a user reaches the server, which keeps the list and stops their messages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlockingTest {

    private static void say(TestClient from, int to, String text, long randomId) {
        ContactKey key = new ContactKey();
        key.userId = to;
        ProfilePacket request = new ProfilePacket();
        request.name = text;
        request.details = key;
        request.sequence = randomId;
        from.call(request);
    }

    private static ConversationItemView chat(View view, long dialogId) {
        if (view instanceof ConversationItemView && ((ConversationItemView) view).getData().getDialogId() == dialogId) {
            return (ConversationItemView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ConversationItemView found = chat(((ViewGroup) view).getChildAt(i), dialogId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A long press on the chat's row in the chat list, then the row of its menu with this text (%s the chat's title). */
    private static void menu(FragmentActivity root, long dialogId, String item) {
        waitFor("the chat", () -> chat(screen(root), dialogId) != null);
        ConversationItemView row = chat(screen(root), dialogId);
        item = String.format(item, row.getTitle());
        View list = (View) row.getParent();
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ScreenDump.show("chat-menu", sheet);
        ScreenDump.find(sheet, item).performClick();
        idle();
    }

    private static boolean logged(String line) {
        return AppOnServer.server.getLog().stream().anyMatch(entry -> entry.contains(line));
    }

    /** The program started again with nothing in memory: the chat list comes from the server. */
    private static FragmentActivity restart() {
        ChatManager.getInstance().clearCache();
        FragmentActivity root = launch();
        waitFor("home", () -> shown(root, MainFragment.class) != null);
        root.findViewById(R.id.navigation_discusses).performClick();
        return root;
    }

    @Test
    public void blockFromTheChatListStopsTheirMessages() throws Exception {
        home("+237650025011");
        int me = AppPreferences.getInstance().getCurrentUserVersion();
        try (TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650025012", "Bob")) {
            say(bob, me, "Hi", 1);
            waitFor("Bob's message", () -> ChatManager.getInstance().lastMessages.get(bob.user.id) != null);
            menu(restart(), bob.user.id, "Block");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("blocked at the server", () -> logged("user " + me + " blocked " + bob.user.id));

            say(bob, me, "Still there?", 2);
            ContactKey peer = new ContactKey();
            peer.userId = bob.user.id;
            GetMessageHistoryV2 history = new GetMessageHistoryV2();
            history.peer = peer;
            history.limit = 20;
            assertEquals(1, AppOnServer.call(history).messages.size());
            assertEquals(1, AppOnServer.server.getLog().stream().filter(entry -> entry.endsWith("push MESSAGE_TEXT to user " + me)).count());
            assertEquals("Hi", ChatManager.getInstance().lastMessages.get(bob.user.id).message.text);

            // Started again with nothing in memory, the program has the list from the server.
            FragmentActivity again = restart();
            waitFor("the block list", () -> ChatManager.getInstance().blockedUsers.indexOfKey(bob.user.id) >= 0);

            menu(again, bob.user.id, again.getString(R.string.unblock_s_, "%s"));
            waitFor("unblocked at the server", () -> logged("user " + me + " unblocked " + bob.user.id));
            say(bob, me, "Back", 3);
            waitFor("Bob's next message", () -> "Back".equals(ChatManager.getInstance().lastMessages.get(bob.user.id).message.text));
        }
    }

    /** Settings, Privacy, Blocked contacts, Add contact, a contact: back on Privacy, its blocked row counts them. */
    @Test
    public void privacyCountsAUserBlockedFromItsBlockedList() throws Exception {
        TestClient.signedIn(StandInServer.shared(), "+237650043002", "Kim").close();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Launch.phonebook("Kim", "+237650043002");
        FragmentActivity root = home("+237650043001");
        AppDataStore.getInstance().loadContacts();
        waitFor("the phone book imported", () -> AppDataStore.getInstance().contactItems.size() == 1);
        SettingsTest.row(SettingsTest.settings(root), root.getString(R.string.privacy));
        waitFor("privacy", () -> shown(root, PrivacyFragment.class) != null);
        RecyclerView rows = Launch.find(shown(root, PrivacyFragment.class).getView(), RecyclerView.class);
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        idle();
        DualTextRow blocked = (DualTextRow) Launch.clickable(ScreenDump.find(shown(root, PrivacyFragment.class).getView(), root.getString(R.string.blocked_contacts)));
        assertEquals("0", blocked.getValueView().getText().toString());
        blocked.performClick();
        waitFor("blocked contacts, none yet", () -> shown(root, BlockedContactsFragment.class) != null
                && ScreenDump.find(shown(root, BlockedContactsFragment.class).getView(), root.getString(R.string.add_contact)) != null);
        Launch.click(root, root.getString(R.string.add_contact));
        waitFor("the picker", () -> shown(root, UserPickerFragment.class) != null && ContactsTest.row(screen(root), "Kim") != null);
        Launch.tap(ContactsTest.row(screen(root), "Kim"));
        waitFor("the picker closed", () -> shown(root, UserPickerFragment.class) == null);
        root.onBackPressed();
        waitFor("privacy again", () -> shown(root, PrivacyFragment.class) != null);
        // The list lays its rows out again on the next frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ScreenDump.show("privacy-blocked", screen(root));
        assertEquals("1", blocked.getValueView().getText().toString());
    }
}
