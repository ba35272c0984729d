package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;

import androidx.fragment.app.FragmentActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import api.FeesRequest;
import app.chat.detail.ChatDetailFragment;
import app.groupedit.GroupEditFragment;
import app.main.MainFragment;
import app.session.ChatManager;
import app.settings.AppPreferences;
import chat.ConversationFragment;
import chat.permissions.PermissionsFragment;
import invitelink.InviteLinkFragment;
import messages.Dialog2;
import messages.OutgoingMessage;
import peers.ChatPeer;
import protocol.ProfilePacket;
import standin.server.AppOnServer;
import standin.server.StandInServer;
import standin.server.TestClient;

/** A group's details, reached from its chat, and what they lead to: edit, rights, link, important messages, files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatDetailsTest {

    private TestClient bob;
    private long chatId;

    /** Signed in, the user's group "Team" with Bob and Carl, where Bob wrote; home shows it. */
    private FragmentActivity homeWithGroup(String phone) throws Exception {
        AppOnServer.signIn(phone, "Ada");
        AppPreferences.getInstance().setRegistrationCompleted(true);
        bob = TestClient.signedIn(StandInServer.shared(), phone + "1", "Bob");
        int carl = AppOnServer.otherUser(phone + "2", "Carl");
        OutgoingMessage create = new OutgoingMessage();
        create.text = "Team";
        create.entityIds.add(bob.user.id);
        create.entityIds.add(carl);
        create.randomId = 24;
        chatId = AppOnServer.call(create).entities.get(0).id;
        ChatPeer group = new ChatPeer();
        group.chatId = chatId;
        ProfilePacket text = new ProfilePacket();
        text.name = "Hello team";
        text.details = group;
        text.sequence = 1;
        bob.call(text);
        FragmentActivity root = Launch.launch();
        waitFor("home", () -> shown(root, MainFragment.class) != null);
        waitFor("the group in the chat list", () -> ScreenDump.find(Launch.screen(root), "Team") != null);
        return root;
    }

    /** Home, the group's row, its chat, a tap on the chat's header: the group's details. */
    private ChatDetailFragment details(String phone) throws Exception {
        FragmentActivity root = homeWithGroup(phone);
        press(ScreenDump.find(Launch.screen(root), "Team"), 50);
        waitFor("the group's chat", () -> shown(root, ConversationFragment.class) != null);
        ConversationFragment chat = shown(root, ConversationFragment.class);
        waitFor("the chat's header", () -> ScreenDump.find(chat.getView(), "Team") != null);
        clickable(ScreenDump.find(chat.getView(), "Team")).performClick();
        waitFor("the group's details", () -> shown(root, ChatDetailFragment.class) != null);
        ChatDetailFragment details = shown(root, ChatDetailFragment.class);
        waitFor("the members", () -> ScreenDump.find(details.getView(), "3 members") != null);
        return details;
    }

    /** A finger on the list row that holds this view, lifted after the time given (a tap, or a long press). */
    private static void press(View view, long millis) {
        View row = view;
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        RecyclerView list = (RecyclerView) row.getParent();
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + millis, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Launch.idle();
    }

    /** The view that takes a tap on this text: itself or the nearest parent with a click listener. */
    private static View clickable(View view) {
        assertNotNull(view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The row of the screen's toolbar menu with this title, as a tap on it acts. */
    private static void menu(Fragment screen, String title) {
        Menu menu = ((Toolbar) screen.requireView().findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible() && title.contentEquals(menu.getItem(i).getTitle())) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                Launch.idle();
                return;
            }
        }
        throw new AssertionError("no menu row '" + title + "'");
    }

    /** The button of the dialog on screen that reads this text. */
    private static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE && text.equalsIgnoreCase(button.getText().toString())) {
                button.performClick();
                Launch.idle();
                return;
            }
        }
        throw new AssertionError("no '" + text + "' in the dialog");
    }

    @Test
    public void headerOpensTheGroupsDetailsWhereTheCreatorMutesAndLeaves() throws Exception {
        ChatDetailFragment details = details("+2376502401");
        View screen = details.getView();
        ScreenDump.show("group-details", screen);
        assertNotNull(ScreenDump.find(screen, "3 members"));
        assertNotNull(ScreenDump.find(screen, details.getString(R.string.invite_via_link)));
        assertNull(ScreenDump.find(screen, details.getString(R.string.you_joined_using_this_this_group_inv_link)));

        // Opening kept the chat's notifications on; the switch mutes it as the chat list's menu does.
        Dialog2 dialog = ChatManager.getInstance().dialogsById.get(-chatId);
        assertTrue(ChatManager.getInstance().isDialogSyncing(dialog));
        SwitchCompat mute = screen.findViewById(R.id.muted_notification_switch);
        mute.performClick();
        Launch.idle();
        assertFalse(ChatManager.getInstance().isDialogSyncing(dialog));

        FragmentActivity root = details.requireActivity();
        ScreenDump.find(screen, details.getString(R.string.leave)).performClick();
        answer(details.getString(R.string.leave));
        answer(details.getString(R.string.leave_group));
        waitFor("the details to close", () -> shown(root, ChatDetailFragment.class) == null);
        waitFor("the server to hear it", () -> AppOnServer.server.getLog().stream()
                .anyMatch(line -> line.endsWith("group " + chatId + ": " + AppPreferences.getInstance().getCurrentUser().id + " left")));
        bob.close();
    }

    @Test
    public void editSavesTheNameAndDefaultRightsOnTheServer() throws Exception {
        ChatDetailFragment details = details("+2376502402");
        FragmentActivity root = details.requireActivity();
        menu(details, details.getString(R.string.edit));
        waitFor("the edit screen", () -> shown(root, GroupEditFragment.class) != null);
        GroupEditFragment edit = shown(root, GroupEditFragment.class);
        ScreenDump.show("group-edit", edit.getView());
        EditText name = (EditText) ScreenDump.find(edit.getView(), "Team");

        // The name is checked as the code checks it: 33 characters are refused, and nothing is sent.
        name.setText("T".repeat(33));
        menu(edit, edit.getString(R.string.done));
        assertTrue(AppOnServer.server.getLog().stream().noneMatch(line -> line.contains("edited")));

        name.setText("Rockets");
        clickable(ScreenDump.find(edit.getView(), edit.getString(R.string.send_files))).performClick();
        menu(edit, edit.getString(R.string.done));
        waitFor("the server to save it", () -> AppOnServer.server.getLog().stream()
                .anyMatch(line -> line.endsWith("group " + chatId + " edited by "
                        + AppPreferences.getInstance().getCurrentUser().id + ": 'Rockets', rights 13")));
        bob.close();
    }

    @Test
    public void anAdminSetsAMembersRights() throws Exception {
        ChatDetailFragment details = details("+2376502403");
        FragmentActivity root = details.requireActivity();
        press(ScreenDump.find(details.getView(), "~Carl"), 700);
        Dialog sheet = ShadowDialog.getLatestDialog();
        clickable(ScreenDump.find(sheet.getWindow().getDecorView(), details.getString(R.string.user_permissions))).performClick();
        waitFor("the member's rights", () -> shown(root, PermissionsFragment.class) != null);
        PermissionsFragment rights = shown(root, PermissionsFragment.class);
        waitFor("the rows", () -> ScreenDump.find(rights.getView(), rights.getString(R.string.send_location)) != null);
        ScreenDump.show("member-rights", rights.getView());

        // The group's default rights are Carl's; without location he keeps messages, files and contacts.
        clickable(ScreenDump.find(rights.getView(), rights.getString(R.string.send_location))).performClick();
        menu(rights, rights.getString(R.string.done));
        waitFor("the server to save them", () -> AppOnServer.server.getLog().stream()
                .anyMatch(line -> line.contains("group " + chatId + ": role of ") && line.endsWith(" set to 11 by "
                        + AppPreferences.getInstance().getCurrentUser().id)));
        bob.close();
    }

    /** The group's invite link as the server has it. */
    private String serverLink() {
        FeesRequest link = new FeesRequest();
        link.chatId = chatId;
        return "https://chatapp.example/group/" + AppOnServer.call(link).inviteHash;
    }

    @Test
    public void inviteLinkIsTheServersAndIsCopiedSharedAndReset() throws Exception {
        ChatDetailFragment details = details("+2376502404");
        FragmentActivity root = details.requireActivity();
        press(ScreenDump.find(details.getView(), details.getString(R.string.invite_via_link)), 50);
        waitFor("the invite link", () -> shown(root, InviteLinkFragment.class) != null);
        InviteLinkFragment invite = shown(root, InviteLinkFragment.class);
        String link = serverLink();
        waitFor("the link", () -> ScreenDump.find(invite.getView(), link) != null);
        ScreenDump.show("invite-link", invite.getView());

        clickable(ScreenDump.find(invite.getView(), invite.getString(R.string.copy_link))).performClick();
        ClipboardManager clipboard = (ClipboardManager) root.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        clickable(ScreenDump.find(invite.getView(), invite.getString(R.string.share_link))).performClick();
        Intent chooser = shadowOf(root).getNextStartedActivity();
        assertEquals(link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        clickable(ScreenDump.find(invite.getView(), invite.getString(R.string.reset_link))).performClick();
        answer(invite.getString(R.string.reset));
        waitFor("a new link", () -> ScreenDump.find(invite.getView(), link) == null);
        assertNotNull(ScreenDump.find(invite.getView(), serverLink()));
        bob.close();
    }
}
