package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.clickable;
import static start.Launch.find;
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cyvevo.ondjoss.R;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.navigation.NavigationView;

import androidx.fragment.app.FragmentActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import api.FeesRequest;
import app.chat.detail.ChatDetailFragment;
import app.favorites.FavoritesFragment;
import app.files.ChatFilesFragment;
import app.groupedit.GroupEditFragment;
import app.main.MainFragment;
import app.session.ChatManager;
import app.session.MessageSender;
import app.storage2.DataEntry;
import app.storage2.KeyedDataEntry;
import app.settings.AppPreferences;
import chat.ConversationFragment;
import chat.permissions.PermissionsFragment;
import invitelink.InviteLinkFragment;
import messages.Dialog2;
import messages.OutgoingMessage;
import net.tl.FileInfo;
import net.tl.FileLocation;
import net.tl.MessageMedia;
import net.tl.TlObject;
import peers.ChatPeer;
import peers.ContactKey;
import protocol.ContactSyncPacket;
import protocol.PeerIdList;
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
    /** Bob's message in the group. */
    private long starred;
    /** Bob also sent a file of each kind to the group. */
    private boolean withFiles;
    /** The group is Bob's, the user a plain member of it. */
    private boolean bobsGroup;
    /** The group's chat was opened and closed once before. */
    private boolean reopened;

    /** Signed in, the user's group "Team" (or Bob's) with Bob and Carl, where Bob wrote; home shows it. */
    private FragmentActivity homeWithGroup(String phone) throws Exception {
        int me = AppOnServer.signIn(phone, "Ada").id;
        AppPreferences.getInstance().setRegistrationCompleted(true);
        bob = TestClient.signedIn(StandInServer.shared(), phone + "1", "Bob");
        int carl = AppOnServer.otherUser(phone + "2", "Carl");
        OutgoingMessage create = new OutgoingMessage();
        create.text = "Team";
        create.entityIds.add(bobsGroup ? me : bob.user.id);
        create.entityIds.add(carl);
        create.randomId = 24;
        chatId = (bobsGroup ? bob.call(create) : AppOnServer.call(create)).entities.get(0).id;
        ChatPeer group = new ChatPeer();
        group.chatId = chatId;
        ProfilePacket text = new ProfilePacket();
        text.name = "Hello team";
        text.details = group;
        text.sequence = 1;
        starred = bob.call(text).id;
        if (withFiles) {
            // Bob's photo, video, song, voice note and document in the group (as the app sends each kind).
            TlObject[] kinds = {new FileLocation(), new FileInfo(), new DataEntry(), new KeyedDataEntry(), new MessageMedia()};
            for (int i = 0; i < kinds.length; i++) {
                kinds[i].mimeType = i == 4 ? "application/pdf" : "image/jpeg";
                kinds[i].fileName = "notes.pdf";
                kinds[i].size = 2048;
                ContactSyncPacket media = new ContactSyncPacket();
                media.info = group;
                media.timestamp = 10 + i;
                media.title = "";
                media.signature = kinds[i];
                bob.call(media);
            }
        }
        FragmentActivity root = Launch.launch();
        waitFor("home", () -> shown(root, MainFragment.class) != null);
        // Other tests' groups named Team may still be listed until the list loads: its row is found by its id.
        waitFor("the group in the chat list", () -> Launch.row(Launch.screen(root), -chatId) != null);
        return root;
    }

    /** Home, the group's row, its chat, a tap on the chat's header: the group's details. */
    private ChatDetailFragment details(String phone) throws Exception {
        FragmentActivity root = homeWithGroup(phone);
        if (reopened) {
            press(Launch.row(Launch.screen(root), -chatId), 50);
            waitFor("the group's chat", () -> shown(root, ConversationFragment.class) != null);
            root.onBackPressed();
            waitFor("home", () -> shown(root, MainFragment.class) != null && Launch.row(Launch.screen(root), -chatId) != null);
        }
        press(Launch.row(Launch.screen(root), -chatId), 50);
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
    static void press(View view, long millis) {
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

    /** The row of the screen's toolbar menu with this title, as a tap on it acts. */
    private static void menu(Fragment screen, String title) {
        assertTrue("no menu row '" + title + "'", menu(screen.requireView(), title));
        Launch.idle();
    }

    private static boolean menu(View view, String title) {
        if (view instanceof Toolbar) {
            Menu menu = ((Toolbar) view).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible() && title.contentEquals(menu.getItem(i).getTitle())) {
                    return ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0) || true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (menu(((ViewGroup) view).getChildAt(i), title)) {
                    return true;
                }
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
                Launch.idle();
                return;
            }
        }
        throw new AssertionError("no '" + text + "' in the dialog");
    }

    @Test
    public void headerOpensTheGroupsDetailsWhereTheCreatorMutesAndLeaves() throws Exception {
        reopened = true;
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
        assertTrue(ChatManager.getInstance().getPreferences().getBoolean("muted_" + -chatId, false));

        FragmentActivity root = details.requireActivity();
        ScreenDump.find(screen, details.getString(R.string.leave)).performClick();
        answer(details.getString(R.string.leave));
        answer(details.getString(R.string.leave_group));
        waitFor("the details to close", () -> shown(root, ChatDetailFragment.class) == null);
        waitFor("the server to hear it", () -> AppOnServer.server.getLog().stream()
                .anyMatch(line -> line.endsWith("group " + chatId + ": " + AppPreferences.getInstance().getCurrentUser().id + " left")));
        // The chat, open again below the details, tells it and has no message field.
        waitFor("the chat with the line", () -> shown(root, ConversationFragment.class) != null && ScreenDump.find(
                shown(root, ConversationFragment.class).getView(), root.getString(R.string.you_left_the_group)) != null);
        ScreenDump.show("group-left", shown(root, ConversationFragment.class).getView());
        assertNull(find(shown(root, ConversationFragment.class).requireView(), EditText.class, true));
        bob.close();
    }

    @Test
    public void aMembersDetailsListTheGroupsInCommon() throws Exception {
        ChatDetailFragment group = details("+2376502407");
        FragmentActivity root = group.requireActivity();
        press(ScreenDump.find(group.getView(), "~Bob"), 50);
        waitFor("Bob's details with the group in common", () -> {
            for (Fragment f : root.getSupportFragmentManager().getFragments()) {
                if (f instanceof ChatDetailFragment && f.getArguments().getInt("recipient_id") == bob.user.id
                        && f.getView() != null && ScreenDump.find(f.getView(), "Team") != null) {
                    ScreenDump.show("user-details", f.getView());
                    return true;
                }
            }
            return false;
        });
        bob.close();
    }

    @Test
    public void aPlainMemberSeesTheMembersWithoutAdminRows() throws Exception {
        bobsGroup = true;
        View screen = details("+2376502408").getView();
        assertNotNull(ScreenDump.find(screen, "Bob"));
        assertNull(ScreenDump.find(screen, "Invite via link"));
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

        // The edit screen closes on the open details: their header has the new name.
        waitFor("the details with the new name", () -> shown(root, ChatDetailFragment.class) != null && "Rockets".contentEquals(
                ((CollapsingToolbarLayout) shown(root, ChatDetailFragment.class).requireView().findViewById(R.id.collapsing_toolbar)).getTitle()));
        bob.close();
    }

    @Test
    public void membersRightsAndAdminsAreSetFromTheirRows() throws Exception {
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

        // Bob made an admin from his row's sheet.
        waitFor("the group's details", () -> shown(root, ChatDetailFragment.class) != null);
        press(ScreenDump.find(details.getView(), "~Bob"), 700);
        sheet = ShadowDialog.getLatestDialog();
        clickable(ScreenDump.find(sheet.getWindow().getDecorView(), "Make group admin")).performClick();
        waitFor("the server to make him admin", () -> AppOnServer.server.getLog().stream()
                .anyMatch(line -> line.endsWith("role of " + bob.user.id + " set to " + Integer.MAX_VALUE + " by "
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

    @Test
    public void importantMessagesOfAllChatsFromHomeAndOfOneChatFromIt() throws Exception {
        FragmentActivity root = homeWithGroup("+2376502405");
        // Starring belongs to the conversation: the setup marks Bob's group message and a private one
        // on the server, as the app's request (PeerIdList) does.
        ContactKey toMe = new ContactKey();
        toMe.userId = AppPreferences.getInstance().getCurrentUser().id;
        ProfilePacket text = new ProfilePacket();
        text.name = "Just for you";
        text.details = toMe;
        text.sequence = 2;
        PeerIdList star = new PeerIdList();
        star.ids.add(starred);
        star.ids.add(bob.call(text).id);
        text.name = "And this";
        text.sequence = 3;
        star.ids.add(bob.call(text).id);
        star.enabled = true;
        star.peer = MessageSender.peerOf(0, toMe.userId);
        AppOnServer.call(star);

        MainFragment home = shown(root, MainFragment.class);
        NavigationView drawer = find(home.requireView(), NavigationView.class);
        drawer.getMenu().performIdentifierAction(R.id.nav_important_messages, 0);
        waitFor("the important messages", () -> shown(root, FavoritesFragment.class) != null);
        FavoritesFragment all = shown(root, FavoritesFragment.class);
        waitFor("both chats' messages", () -> ScreenDump.find(all.getView(), "Hello team") != null
                && ScreenDump.find(all.getView(), "And this") != null);
        ScreenDump.show("important-messages", all.getView());

        press(ScreenDump.find(all.getView(), "Just for you"), 700);
        answer(all.getString(R.string.remove));
        waitFor("the server to unstar it", () -> AppOnServer.server.getLog().stream()
                .anyMatch(line -> line.endsWith("unstarred by " + toMe.userId)));
        waitFor("the message to leave the list", () -> ScreenDump.find(all.getView(), "Just for you") == null);

        // The group's message opens its chat, whose menu lists the chat's own starred messages.
        press(ScreenDump.find(all.getView(), "Hello team"), 50);
        waitFor("the group's chat", () -> shown(root, ConversationFragment.class) != null);
        menu(shown(root, ConversationFragment.class), root.getString(R.string.important_messages));
        waitFor("the chat's important messages", () -> shown(root, FavoritesFragment.class) != null
                && ScreenDump.find(shown(root, FavoritesFragment.class).getView(), "Hello team") != null);
        assertNull(ScreenDump.find(shown(root, FavoritesFragment.class).getView(), "And this"));
        bob.close();
    }

    @Test
    public void importantMessagesOfAllChatsWhenNoneIsMarked() throws Exception {
        FragmentActivity root = Launch.home("+2376502409");
        find(shown(root, MainFragment.class).requireView(), NavigationView.class).getMenu()
                .performIdentifierAction(R.id.nav_important_messages, 0);
        String hint = root.getString(R.string.no_important_message_desc);
        waitFor("the hint for all chats", () -> shown(root, FavoritesFragment.class) != null
                && ScreenDump.find(shown(root, FavoritesFragment.class).getView(), hint) != null);
    }

    @Test
    public void sharedFilesListWhatTheChatHoldsByKind() throws Exception {
        withFiles = true;
        ChatDetailFragment details = details("+2376502406");
        FragmentActivity root = details.requireActivity();
        // The details show the chat's media on a strip of tiles.
        waitFor("the media strip", () -> {
            ViewGroup strip = (ViewGroup) ((ViewGroup) details.requireView().findViewById(R.id.shared_files_container)).getChildAt(2);
            return details.requireView().findViewById(R.id.shared_files_card).getVisibility() == View.VISIBLE
                    && strip != null && strip.getChildCount() > 0 && strip.getChildAt(0).isEnabled();
        });
        menu(details, details.getString(R.string.shared_files));
        waitFor("the shared files", () -> shown(root, ChatFilesFragment.class) != null);
        ChatFilesFragment files = shown(root, ChatFilesFragment.class);
        // Each tab's page lists the one file of its kind.
        String[] tabs = {"Photos", "Videos", "Audios", "Documents", "Voice notes"};
        for (String tab : tabs) {
            clickable(ScreenDump.find(files.getView(), tab)).performClick();
            waitFor(tab, () -> {
                ViewPager pager = files.requireView().findViewById(R.id.view_pager);
                View page = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
                RecyclerView list = page == null ? null : findList(page);
                return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
            });
        }
        ScreenDump.show("shared-voice-notes", files.getView());
        // A file's row gives its size and the day it was sent.
        clickable(ScreenDump.find(files.getView(), "Documents")).performClick();
        String today = new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date());
        assertTrue(ScreenDump.texts(files.getView()).stream().anyMatch(text -> text.startsWith("2.0 KB • " + today)));
        bob.close();
    }

    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
