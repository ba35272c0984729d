package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.home;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.service.voip.VoIPService;
import com.cyvevo.ondjoss.ui.voip.VoIPActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.ui.ContactRowView;
import app.wire2.UpdateRoom;
import chat.ConversationFragment;
import net.lordatro.schema.CallIdUpdate;
import net.lordatro.schema.CallListUpdate;
import payload.CallHistoryRequest;
import peers.ContactKey;
import protocol.ProfilePacket;
import standin.server.AppOnServer;
import standin.server.TestClient;

/** 1:1 calls from the program's screens, the calls tab and the call service's prompts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallsTest {

    /** A call left running would stay with the next test (the call service is one per process). */
    @After
    public void hangUp() {
        if (VoIPService.getSharedInstance() != null) {
            VoIPService.getSharedInstance().hangUp();
        }
    }

    /** Bob writes to Ada, so his chat is in her list. */
    static void write(TestClient bob, int to, String text) {
        ContactKey key = new ContactKey();
        key.userId = to;
        ProfilePacket request = new ProfilePacket();
        request.name = text;
        request.details = key;
        request.sequence = System.nanoTime();
        bob.call(request);
    }

    /** From a conversation's call button: voice call, permissions granted, Bob is rung. */
    @Test
    public void callFromAConversation() throws Exception {
        FragmentActivity root = home("+237650027020");
        int me = app.settings.AppPreferences.getInstance().getCurrentUserVersion();
        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650027021", "Bob")) {
            write(bob, me, "Call me");
            waitFor("Bob's chat", () -> ScreenDump.find(screen(root), "Call me") != null);
            RoomsTest.touch(screen(root), "Call me");
            waitFor("the conversation", () -> shown(root, ConversationFragment.class) != null);
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
            RoomsTest.menu(screen(root), root.getString(R.string.call));
            View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            ScreenDump.show("call-type", sheet);
            RoomsTest.tap(sheet, "Voice call");
            UpdateRoom rung = bob.nextUpdate(UpdateRoom.class);
            assertEquals("p2p:" + me, rung.call.params);
            Intent screen = shadowOf(app).getNextStartedActivity();
            assertNotNull(screen);
            assertEquals(VoIPActivity.class.getName(), screen.getComponent().getClassName());
        }
    }

    /** Bob rings Ada and hangs up: a missed call of 0 seconds that the calls tab lays out and draws. */
    static void missedCallFrom(TestClient bob, int to, long callId) {
        CallListUpdate ring = new CallListUpdate();
        ring.callId = callId;
        ring.ids.add(to);
        bob.call(ring);
        waitFor("the incoming call", () -> VoIPService.getSharedInstance() != null);
        CallIdUpdate hangUp = new CallIdUpdate();
        hangUp.callId = callId;
        bob.call(hangUp);
        waitFor("the call over", () -> VoIPService.getSharedInstance() == null);
    }

    /** The calls tab: a missed call shows, "Clear all" clears it at the server, a room going on is listed. */
    @Test
    public void callsTab() throws Exception {
        FragmentActivity root = home("+237650027022");
        int me = app.settings.AppPreferences.getInstance().getCurrentUserVersion();
        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650027023", "Bob")) {
            missedCallFrom(bob, me, 2702201);
            root.findViewById(R.id.navigation_calls).performClick();
            waitFor("the missed call", () -> RoomsTest.find(screen(root), ContactRowView.class) != null);
            ScreenDump.show("calls", screen(root));

            RoomsTest.menu(screen(root), root.getString(R.string.clear_all));
            View confirm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            ScreenDump.show("calls-clear", confirm);
            RoomsTest.tap(confirm, root.getString(R.string.clear_all));
            CallHistoryRequest history = new CallHistoryRequest();
            history.limit = 10;
            waitFor("the log cleared at the server", () -> AppOnServer.call(history).calls.isEmpty());
            waitFor("the log cleared", () -> RoomsTest.find(screen(root), ContactRowView.class) == null);

            RoomsTest.openRoom(bob, 2702202);
            RoomsTest.joinFromFeed(root, 2702202);
            root.onBackPressed();
            Launch.idle();
            root.findViewById(R.id.navigation_calls).performClick();
            waitFor("the room going on", () -> ScreenDump.find(screen(root), root.getString(R.string.ongoing_brivovia)) != null);
            ScreenDump.show("calls-rooms", screen(root));
        }
    }
}
