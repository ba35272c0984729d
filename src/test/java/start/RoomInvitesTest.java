package start;

import static org.robolectric.Shadows.shadowOf;
import static start.Launch.home;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.Manifest;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.contacts.AppDataStore;
import app.people.NewGroupFragment;
import app.session.ChatManager;
import app.ui.CallParticipantView;
import brivovia.Badge;
import com.cyvevo.ondjoss.service.voip.VoIPService;
import com.cyvevo.ondjoss.ui.voip.VoIPActivity;
import net.lordatro.schema.BlacklistRequest;
import net.lordatro.schema.CallListUpdate;
import net.lordatro.schema.InviteParticipantsRequest;
import net.lordatro.schema.PhoneCallRequest;
import standin.server.AppOnServer;
import standin.server.StandInServer;
import standin.server.TestClient;

/** The live room's menu: inviting a friend, and the blacklist of those removed from the room. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomInvitesTest {

    @After
    public void hangUp() {
        if (VoIPService.getSharedInstance() != null) {
            VoIPService.getSharedInstance().hangUp();
            waitFor("the call left", () -> VoIPService.getSharedInstance() == null || !VoIPService.getSharedInstance().isJoined());
            Launch.idle();
        }
    }

    /** The header's menu button, then the row of the room's menu with this text. */
    static void roomMenu(FragmentActivity root, String row) {
        RoomsTest.find(screen(root), VoIPActivity.CallHeaderView.class).rightButton.performClick();
        Launch.idle();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ScreenDump.show("room-menu", sheet);
        RoomsTest.tap(sheet, row);
    }

    /** Ada invites Cleo, from her phone book, to her room: it shows in Cleo's rooms feed as one she is invited to. */
    @Test
    public void inviteAFriendFromTheRoom() throws Exception {
        try (TestClient cleo = TestClient.signedIn(StandInServer.shared(), "+237650335002", "Cleo")) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
            Launch.phonebook("Cleo", "+237650335002");
            FragmentActivity root = home("+237650335001");
            AppDataStore.getInstance().loadContacts();
            waitFor("the phone book imported", () -> AppDataStore.getInstance().contactItems.size() == 1);
            long roomId = RoomsTest.createRoom(root, "Book club");

            roomMenu(root, root.getString(R.string.invite_friend));
            waitFor("the friends picker", () -> shown(root, NewGroupFragment.class) != null && ContactsTest.row(screen(root), "Cleo") != null);
            Launch.tap(ContactsTest.row(screen(root), "Cleo"));
            Launch.click(root, root.getString(R.string.add));
            waitFor("the picker closed", () -> shown(root, NewGroupFragment.class) == null);

            cleo.call(RoomsTest.languages());
            cleo.call(RoomsTest.themes());
            Badge invitedTo = new Badge();
            invitedTo.kind = 2;
            invitedTo.level = 10;
            waitFor("the room among Cleo's invitations", () -> cleo.call(invitedTo).inviteToBrivovia.stream().anyMatch(r -> r.created == roomId));
        }
    }

    /** Bob invites Ada to his room: her rooms tab shows it in the invited row, not only in the feed. */
    @Test
    public void roomAnInviteNamesShowsInTheInvitedRow() throws Exception {
        FragmentActivity root = home("+237650335005");
        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650335006", "Bob")) {
            RoomsTest.openRoom(bob, 2703351);
            InviteParticipantsRequest invite = new InviteParticipantsRequest();
            invite.chatId = 2703351;
            invite.userIds.add(StandInServer.shared().findUser("+237650335005").id);
            bob.call(invite);
            AppOnServer.call(RoomsTest.languages());
            AppOnServer.call(RoomsTest.themes());
            root.findViewById(R.id.navigation_brivovia).performClick();
            waitFor("the room in the invited row", () -> {
                View row = Launch.find(screen(root), v -> v instanceof RecyclerView && v.getParent() instanceof RecyclerView);
                return row != null && RoomsTest.card(row, 2703351) != null;
            });
            ScreenDump.show("rooms-invited", screen(root));
        }
    }

    /** The room menu's invite link names the room once under the link path. */
    @Test
    public void inviteLinkNamesTheRoomOnce() throws Exception {
        FragmentActivity root = home("+237650335007");
        long roomId = RoomsTest.createRoom(root, "Link night");
        PhoneCallRequest asked = new PhoneCallRequest();
        asked.callId = roomId;
        String link = ChatManager.getInstance().baseUrl + "/talk/" + AppOnServer.call(asked).callId;
        roomMenu(root, root.getString(R.string.invite_link));
        waitFor("the link", () -> ScreenDump.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), link) != null);
    }

    /** Ada removes Bob from her room; the room menu's blacklist shows him, and removing him there clears it. */
    @Test
    public void kickedParticipantShowsInTheBlacklist() throws Exception {
        FragmentActivity root = home("+237650335003");
        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650335004", "Bob")) {
            long roomId = RoomsTest.createRoom(root, "Quiet please");
            CallListUpdate join = new CallListUpdate();
            join.callId = roomId;
            join.ids.add(bob.user.id);
            bob.call(join);
            waitFor("Bob's tile", () -> tile(screen(root), bob.user.id) != null);
            RoomsTest.find(tile(screen(root), bob.user.id), ImageButton.class).performClick();
            Launch.idle();
            RoomsTest.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), root.getString(R.string.brivovia_item_menu_kick_s, bob.user.getDisplayName()));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            waitFor("Bob gone from the room", () -> tile(screen(root), bob.user.id) == null);

            roomMenu(root, root.getString(R.string.brivovia_blacklist));
            View blacklist = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            waitFor("Bob in the blacklist", () -> ScreenDump.find(blacklist, bob.user.getDisplayName()) != null);
            ScreenDump.show("room-blacklist", blacklist);
            RoomsTest.tap(blacklist, root.getString(R.string.remove));
            BlacklistRequest list = new BlacklistRequest();
            list.callId = roomId;
            waitFor("the blacklist cleared", () -> AppOnServer.call(list).participants.isEmpty());
        }
    }

    /** The room screen's tile of this user. */
    private static CallParticipantView tile(View view, int userId) {
        if (view instanceof CallParticipantView && view.isShown() && ((CallParticipantView) view).getCurrentUser() != null
                && ((CallParticipantView) view).getCurrentUser().id == userId) {
            return (CallParticipantView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CallParticipantView found = tile(((ViewGroup) view).getChildAt(i), userId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
