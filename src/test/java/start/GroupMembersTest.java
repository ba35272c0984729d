package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.idle;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import api.FeesRequest;
import api.GroupInfoRequest;
import app.chat.detail.ChatDetailFragment;
import app.contacts.AppDataStore;
import app.main.MainFragment;
import app.people.NewGroupFragment;
import app.settings.AppPreferences;
import app.ui.MessageBubbleView;
import app.wire.schema.ActionListResponse;
import app.wire.schema.EmptyIdListC;
import app.wire2.SignedEntry;
import chat.ConversationFragment;
import messages.OutgoingMessage;
import peers.ChatPeer;
import protocol.ProfilePacket;
import standin.server.AppOnServer;
import standin.server.StandInServer;
import standin.server.TestClient;

/** An admin adds a phone-book contact to a group from its details. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupMembersTest {

    /** On their own connections for every test of the class (the program keeps its contacts). */
    private static TestClient dave;
    private static TestClient erin;
    private long chatId;

    /**
     * Signed in with the phone book, the user's group "Team" with Bob, who wrote in it; home, the
     * group's row, its chat, the header: the group's details.
     */
    private ChatDetailFragment details(String phone) throws Exception {
        if (dave == null) {
            dave = TestClient.signedIn(StandInServer.shared(), "+237650333012", "Dave");
            erin = TestClient.signedIn(StandInServer.shared(), "+237650333022", "Erin");
        }
        AppOnServer.signIn(phone, "Ada");
        AppPreferences.getInstance().setRegistrationCompleted(true);
        TestClient bob = TestClient.signedIn(StandInServer.shared(), phone + "1", "Bob");
        OutgoingMessage create = new OutgoingMessage();
        create.text = "Team";
        create.entityIds.add(bob.user.id);
        create.randomId = 33;
        chatId = AppOnServer.call(create).entities.get(0).id;
        ChatPeer group = new ChatPeer();
        group.chatId = chatId;
        ProfilePacket text = new ProfilePacket();
        text.name = "Hello team";
        text.details = group;
        text.sequence = 1;
        bob.call(text);
        bob.close();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Launch.phonebook("Dave", "+237650333012", "Erin", "+237650333022");
        FragmentActivity root = Launch.launch();
        waitFor("home", () -> shown(root, MainFragment.class) != null);
        AppDataStore.getInstance().loadContacts();
        waitFor("the phone book imported", () -> AppDataStore.getInstance().contactItems.size() == 2);
        // Other tests' groups named Team may still be listed until the list loads: its row is found by its id.
        waitFor("the group in the chat list", () -> Launch.row(screen(root), -chatId) != null);
        press(Launch.row(screen(root), -chatId));
        waitFor("the group's chat", () -> shown(root, ConversationFragment.class) != null);
        ConversationFragment chat = shown(root, ConversationFragment.class);
        waitFor("the chat's header", () -> ScreenDump.find(chat.getView(), "Team") != null);
        clickable(ScreenDump.find(chat.getView(), "Team")).performClick();
        waitFor("the group's details", () -> shown(root, ChatDetailFragment.class) != null);
        ChatDetailFragment details = shown(root, ChatDetailFragment.class);
        waitFor("the members", () -> ScreenDump.find(details.getView(), "2 members") != null);
        return details;
    }

    /** The details' "Add members", the contact's row in the picker, "Add": the prompt to confirm. */
    private static void pick(ChatDetailFragment details, String name) {
        FragmentActivity root = details.requireActivity();
        assertTrue("no 'Add members'", menu(details.requireView(), details.getString(R.string.add_members)));
        idle();
        waitFor("the picker", () -> shown(root, NewGroupFragment.class) != null && row(screen(root), name) != null);
        press(row(screen(root), name));
        ScreenDump.show("add-members-picker", screen(root));
        Launch.click(root, root.getString(R.string.add));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor("the picker closed", () -> shown(root, NewGroupFragment.class) == null);
    }

    @Test
    public void anAdminAddsAContactWhoThenHoldsTheGroup() throws Exception {
        ChatDetailFragment details = details("+23765033301");
        pick(details, "Dave");
        answer(details.getString(R.string.add));

        waitFor("Dave among the members", () -> ScreenDump.find(details.getView(), "3 members") != null
                && ScreenDump.find(details.getView(), "Dave") != null);
        ScreenDump.show("members-added", details.getView());
        assertTrue(AppOnServer.server.getLog().contains("group " + chatId + ": [" + dave.user.id + "] added by "
                + AppPreferences.getInstance().getCurrentUser().id));
        // Dave holds the group: he reads its link and finds himself among its members.
        FeesRequest link = new FeesRequest();
        link.chatId = chatId;
        GroupInfoRequest info = new GroupInfoRequest();
        info.hash = dave.call(link).inviteHash;
        assertEquals(dave.user.id, dave.call(info).members.get(2).userId);
    }

    @Test
    public void aUserWhomNobodyMayAddIsOfferedTheLinkInstead() throws Exception {
        ChatDetailFragment details = details("+23765033302");
        // Erin's "who can add me to groups": nobody.
        ActionListResponse rule = new ActionListResponse();
        rule.status = 2;
        rule.actionList.add(new EmptyIdListC());
        erin.call(rule);
        pick(details, "Erin");
        answer(details.getString(R.string.add));

        waitFor("the error's offer", () -> ShadowDialog.getLatestDialog() != null
                && ScreenDump.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                        details.getString(R.string.invite_via_link)) != null);
        ScreenDump.show("add-members-refused", ShadowDialog.getLatestDialog().getWindow().getDecorView());
        answer(details.getString(R.string.invite_via_link));
        // Three seconds for the link's preview, then the link goes to Erin as a message; she is no member.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        FeesRequest link = new FeesRequest();
        link.chatId = chatId;
        assertEquals("https://chatapp.example/group/" + AppOnServer.call(link).inviteHash,
                erin.nextUpdate(SignedEntry.class).chat.text);
        assertEquals("CHAT_ID_INVALID", erin.error(link));
    }

    /** A finger on the list row that holds this view. */
    private static void press(View view) {
        View row = view;
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        RecyclerView list = (RecyclerView) row.getParent();
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        idle();
    }

    /** The picker's row of this phone-book name. */
    private static View row(View view, String name) {
        if (view instanceof MessageBubbleView && ((MessageBubbleView) view).getData() != null
                && name.equals(((MessageBubbleView) view).getData().firstName)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = row(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view that takes a tap on this text: itself or the nearest parent with a click listener. */
    private static View clickable(View view) {
        assertNotNull(view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The row of the screen's toolbar menu with this title, as a tap on it acts. */
    private static boolean menu(View view, String title) {
        if (view instanceof Toolbar) {
            Menu menu = ((Toolbar) view).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible() && title.contentEquals(menu.getItem(i).getTitle())) {
                    return ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0) || true;
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (menu(((ViewGroup) view).getChildAt(i), title)) {
                return true;
            }
        }
        return false;
    }

    /** The button of the dialog on screen that reads this text. */
    private static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE && text.equalsIgnoreCase(button.getText().toString())) {
                button.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no '" + text + "' in the dialog");
    }
}
