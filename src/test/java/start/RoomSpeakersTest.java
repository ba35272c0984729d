package start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static start.Launch.clickable;
import static start.Launch.find;
import static start.Launch.home;
import static start.Launch.screen;
import static start.Launch.waitFor;
import static start.RoomsTest.at;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.settings.AppPreferences;
import app.ui.CallParticipantView;
import app.ui.HandRaiseRow;
import brivovia.Badge;
import com.cyvevo.ondjoss.service.voip.VoIPService;
import net.lordatro.schema.CallListUpdate;
import net.lordatro.schema.CallStateUpdate;
import standin.server.AppOnServer;
import standin.server.TestClient;

/** A room's host lets raised hands speak, from the requests sheet and from a tile's menu, and mutes them again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomSpeakersTest {

    @After
    public void hangUp() {
        if (VoIPService.getSharedInstance() != null) {
            VoIPService.getSharedInstance().hangUp();
        }
    }

    /** Bob is allowed from the sheet, Cleo from her tile; both speak, then the host denies them again. The host's screen lists each in its section at once. */
    @Test
    public void hostAllowsRaisedHandsThenMutesThem() throws Exception {
        FragmentActivity root = home("+237650540010");
        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650540011", "Bob");
             TestClient cleo = TestClient.signedIn(AppOnServer.server, "+237650540012", "Cleo")) {
            long roomId = RoomsTest.createRoom(root, "Open mic");
            // The room's menu: new participants no longer speak at once, they ask.
            RoomInvitesTest.roomMenu(root, root.getString(R.string.brivovia_new_participants_can_speak));
            RoomsTest.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), root.getString(R.string.disable));
            waitFor("the room told that listeners ask", () -> !VoIPService.getSharedInstance().groupCall.callInfo.newCanSpeak);
            for (TestClient user : new TestClient[]{bob, cleo}) {
                CallListUpdate join = new CallListUpdate();
                join.callId = roomId;
                join.ids.add(user.user.id);
                user.call(join);
                waitFor(user.user.getDisplayName() + " in the room", () -> tile(root, user.user.id) != null);
            }

            // Bob's hand shows in the requests sheet, whose Allow lets him speak.
            raiseHand(bob, roomId);
            waitFor("Bob's hand at the host", () -> VoIPService.getSharedInstance().groupCall.raisedHands.size() == 1);
            find(screen(root), v -> "HandBadgeView".equals(v.getClass().getSimpleName())).performClick();
            Launch.idle();
            View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertNotNull(ScreenDump.find(sheet, "1 wants to speak"));
            ScreenDump.show("room-requests", sheet);
            View row = find(sheet, v -> v instanceof HandRaiseRow && ScreenDump.texts(v).contains("Bob"));
            ScreenDump.find(row, root.getString(R.string.allow)).performClick();
            Launch.idle();
            waitFor("Bob allowed at the server", () -> at(bob, roomId, bob.user.id).canSpeak);
            waitFor("the sheet emptied", () -> !ShadowDialog.getLatestDialog().isShowing());
            listed(root, "2 speakers | You | Bob | 1 listener | Cleo");
            speak(bob, roomId);

            // Cleo's hand: her tile's menu allows her.
            raiseHand(cleo, roomId);
            waitFor("Cleo's hand at the host", () -> VoIPService.getSharedInstance().groupCall.raisedHands.size() == 1);
            tileMenu(root, cleo, "Allow to talk");
            waitFor("Cleo allowed at the server", () -> at(cleo, roomId, cleo.user.id).canSpeak);
            listed(root, "You | Bob | Cleo");
            speak(cleo, roomId);

            // Denied again, each is muted and can't unmute.
            for (TestClient user : new TestClient[]{bob, cleo}) {
                tileMenu(root, user, "Deny to talk");
                waitFor(user.user.getDisplayName() + " muted at the server", () -> at(user, roomId, user.user.id).muted);
                assertFalse(at(user, roomId, user.user.id).canSpeak);
                listed(root, user == bob ? "2 speakers | You | Cleo | 1 listener | Bob" : "1 speaker | You | 2 listeners | Bob | Cleo");
                CallStateUpdate unmute = new CallStateUpdate();
                unmute.timestamp = roomId;
                unmute.count = user.user.id;
                user.call(unmute);
                assertTrue(at(user, roomId, user.user.id).muted);
            }
        }
    }

    /** The host types a new subject and sends it with the keyboard's Done: rooms' feeds list the room under it. */
    @Test
    public void subjectSavedWithTheKeyboardsDone() throws Exception {
        FragmentActivity root = home("+237650540013");
        int me = AppPreferences.getInstance().getCurrentUserVersion();
        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650540014", "Bob")) {
            bob.call(RoomsTest.languages());
            bob.call(RoomsTest.themes());
            RoomsTest.createRoom(root, "Open mic");
            RoomInvitesTest.roomMenu(root, root.getString(R.string.subject));
            Launch.idle();
            EditText subject = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
            subject.setText("Late show");
            subject.onEditorAction(EditorInfo.IME_ACTION_DONE);
            Launch.idle();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            Badge feed = new Badge();
            feed.level = 10;
            waitFor("the new subject at the server", () -> "Late show".equals(bob.call(feed).feed.stream().filter(r -> r.posX == me).findFirst().get().bio));
        }
    }

    /** The host's screen lists the room's sections, headers and names, in this order. */
    private static void listed(FragmentActivity root, String sections) {
        waitFor("'" + sections + "' on the host's screen", () -> String.join(" | ", ScreenDump.texts(screen(root))).equals(sections));
    }

    private static void raiseHand(TestClient user, long roomId) {
        CallStateUpdate raise = new CallStateUpdate();
        raise.flags = 8 | 16;
        raise.timestamp = roomId;
        raise.count = user.user.id;
        user.call(raise);
    }

    /** Allowed, the user opens its mic: the server has it speaking. */
    private static void speak(TestClient user, long roomId) {
        CallStateUpdate unmute = new CallStateUpdate();
        unmute.timestamp = roomId;
        unmute.count = user.user.id;
        user.call(unmute);
        assertFalse(at(user, roomId, user.user.id).muted);
    }

    /** The row with this title in the menu of the user's tile (its "more" button). */
    private static void tileMenu(FragmentActivity root, TestClient user, String title) {
        waitFor(title + " offered for " + user.user.getDisplayName(), () -> {
            find(tile(root, user.user.id), ImageButton.class, true).performClick();
            Launch.idle();
            View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            View item = ScreenDump.find(menu, title);
            if (item == null) {
                ShadowDialog.getLatestDialog().dismiss();
                Launch.idle();
                return false;
            }
            ScreenDump.show("room-tile-menu", menu);
            clickable(item).performClick();
            Launch.idle();
            return true;
        });
    }

    private static CallParticipantView tile(FragmentActivity root, int userId) {
        return (CallParticipantView) find(screen(root), v -> v instanceof CallParticipantView && v.isShown()
                && ((CallParticipantView) v).getCurrentUser() != null && ((CallParticipantView) v).getCurrentUser().id == userId);
    }
}
