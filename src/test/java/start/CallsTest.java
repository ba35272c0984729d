package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.home;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.service.voip.VoIPService;
import com.cyvevo.ondjoss.ui.voip.VoIPActivity;
import com.cyvevo.ondjoss.ui.voip.VoIPPermissionActivity;
import com.cyvevo.ondjoss.ui.voip.VoIPRatingActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelecomManager;

import app.ui.ContactRowView;
import app.wire2.UpdateRoom;
import chat.ConversationFragment;
import net.lordatro.schema.CallIdResponse;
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
            // The leave is answered before the next test joins, so it can't end that test's call.
            waitFor("the call left", () -> VoIPService.getSharedInstance() == null || !VoIPService.getSharedInstance().isJoined());
            Launch.idle();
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

    /** Ada calls Bob from their conversation's call button (voice call), with the permissions granted. */
    static void callFromTheConversation(FragmentActivity root, TestClient bob, int me) {
        // Each test's own text: the chat list keeps the chats of earlier tests in this process.
        String text = "Call me " + bob.user.id;
        write(bob, me, text);
        waitFor("Bob's chat", () -> ScreenDump.find(screen(root), text) != null);
        RoomsTest.touch(screen(root), text);
        waitFor("the conversation", () -> shown(root, ConversationFragment.class) != null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        RoomsTest.menu(screen(root), root.getString(R.string.call));
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        RoomsTest.tap(sheet, "Voice call");
    }

    /** The next screen the program started of this kind. */
    static Intent started(Class<?> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    /** From a conversation's call button: voice call, permissions granted, Bob is rung. */
    @Test
    public void callFromAConversation() throws Exception {
        FragmentActivity root = home("+237650027020");
        int me = app.settings.AppPreferences.getInstance().getCurrentUserVersion();
        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650027021", "Bob")) {
            callFromTheConversation(root, bob, me);
            UpdateRoom rung = bob.nextUpdate(UpdateRoom.class);
            assertEquals("p2p:" + me, rung.call.params);
            assertNotNull(started(VoIPActivity.class));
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

    /** The calls tab, once opened, lists a call made from a chat when it shows again, and a call missed while it shows. */
    @Test
    public void callsTabListsTheCallsAfterItWasOpened() throws Exception {
        FragmentActivity root = home("+237650680001");
        int me = app.settings.AppPreferences.getInstance().getCurrentUserVersion();
        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650680002", "Bob");
             TestClient cleo = TestClient.signedIn(AppOnServer.server, "+237650680003", "Cleo")) {
            missedCallFrom(cleo, me, 6800101);
            root.findViewById(R.id.navigation_calls).performClick();
            waitFor("the first call", () -> callRows(screen(root)).size() == 1);

            root.findViewById(R.id.navigation_discusses).performClick();
            callFromTheConversation(root, bob, me);
            UpdateRoom rung = bob.nextUpdate(UpdateRoom.class);
            CallIdUpdate decline = new CallIdUpdate();
            decline.callId = rung.chatId;
            bob.call(decline);
            waitFor("the call over", () -> VoIPService.getSharedInstance() == null);
            root.onBackPressed();
            Launch.idle();
            root.findViewById(R.id.navigation_calls).performClick();
            waitFor("the call made", () -> callRows(screen(root)).size() == 2);

            missedCallFrom(cleo, me, 6800102);
            waitFor("the call missed", () -> callRows(screen(root)).size() == 3);
        }
    }

    /** The calls tab's rows: the missed calls, one row each. */
    static java.util.List<ContactRowView> callRows(View view) {
        java.util.List<ContactRowView> rows = new java.util.ArrayList<>();
        if (view instanceof ContactRowView && view.isShown()) {
            rows.add((ContactRowView) view);
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            rows.addAll(callRows(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return rows;
    }

    /** A long press on the row; the menu sheet it opens, titled with the other user's name. */
    static View rowMenu(FragmentActivity root, View row) {
        int[] at = new int[2];
        row.getLocationInWindow(at);
        float x = at[0] + row.getWidth() / 2f, y = at[1] + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        screen(root).dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        screen(root).dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 1000, android.view.MotionEvent.ACTION_UP, x, y, 0));
        Launch.idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The calls tab's row menu deletes that call's row; the other call stays. */
    @Test
    public void deleteOneCallFromItsRowMenu() throws Exception {
        FragmentActivity root = home("+237650032001");
        int me = app.settings.AppPreferences.getInstance().getCurrentUserVersion();
        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650032002", "Bob");
             TestClient cleo = TestClient.signedIn(AppOnServer.server, "+237650032003", "Cleo")) {
            missedCallFrom(bob, me, 3200101);
            missedCallFrom(cleo, me, 3200102);
            root.findViewById(R.id.navigation_calls).performClick();
            waitFor("both calls", () -> callRows(screen(root)).size() == 2);
            View sheet = rowMenu(root, callRows(screen(root)).get(0));
            String deleted = ScreenDump.find(sheet, "Bob") != null ? "Bob" : "Cleo";
            assertNotNull(ScreenDump.find(sheet, deleted));
            RoomsTest.tap(sheet, root.getString(R.string.delete));
            waitFor("one call left", () -> callRows(screen(root)).size() == 1);
            ScreenDump.show("calls-deleted", screen(root));
            sheet = rowMenu(root, callRows(screen(root)).get(0));
            assertNotNull("the other call stays", ScreenDump.find(sheet, deleted.equals("Bob") ? "Cleo" : "Bob"));
        }
    }

    /** Without the microphone an incoming call opens the permission prompt; granting it answers; the ended call asks for a rating. */
    @Test
    public void permissionAndRatingPrompts() throws Exception {
        FragmentActivity root = home("+237650027024");
        int me = app.settings.AppPreferences.getInstance().getCurrentUserVersion();
        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650027025", "Bob")) {
            CallListUpdate ring = new CallListUpdate();
            ring.callId = 2702401;
            ring.ids.add(me);
            bob.call(ring);
            waitFor("the incoming call", () -> VoIPService.getSharedInstance() != null);
            VoIPPermissionActivity prompt = Robolectric.buildActivity(VoIPPermissionActivity.class, started(VoIPPermissionActivity.class)).setup().get();
            Launch.idle();
            ShadowActivity.PermissionsRequest asked = shadowOf(prompt).getLastRequestedPermission();
            assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            prompt.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            Launch.idle();
            CallIdResponse info = new CallIdResponse();
            info.callId = 2702401;
            waitFor("the call answered", () -> bob.call(info).calls.stream().anyMatch(p -> p.userId == me));
            assertNotNull(started(VoIPActivity.class));

            CallIdUpdate hangUp = new CallIdUpdate();
            hangUp.callId = 2702401;
            bob.call(hangUp);
            waitFor("the call over", () -> VoIPService.getSharedInstance() == null);
            Robolectric.buildActivity(VoIPRatingActivity.class, started(VoIPRatingActivity.class)).setup();
            AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
            ScreenDump.show("rate-call", rating.getWindow().getDecorView());
            rating.getListView().performItemClick(rating.getListView().getChildAt(1), 1, 1);
            waitFor("the rating at the server", () -> AppOnServer.server.getLog().contains("user " + me + " rated call 2702401: 2"));
        }
    }

    /** The call service goes through Telecom: its phone account, the call placed, the speaker. */
    @Test
    public void telecomPlacesTheCallAndSwitchesTheSpeaker() throws Exception {
        FragmentActivity root = home("+237650027026");
        int me = app.settings.AppPreferences.getInstance().getCurrentUserVersion();
        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650027027", "Bob")) {
            callFromTheConversation(root, bob, me);
            Application app = RuntimeEnvironment.getApplication();
            ShadowTelecomManager telecom = shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE));
            waitFor("the call placed", () -> telecom.getLastOutgoingCall() != null);
            assertEquals(1, telecom.getAllPhoneAccountsCount());
            assertEquals("sip:" + bob.user.id, telecom.getLastOutgoingCall().address.toString());

            FragmentActivity screen = (FragmentActivity) Robolectric.buildActivity(VoIPActivity.class, started(VoIPActivity.class)).setup().get();
            Launch.idle();
            AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            RoomsTest.find(screen.getWindow().getDecorView(), VoIPActivity.CallActionsView.class, false).buttons[0].performClick();
            waitFor("the speaker on", audio::isSpeakerphoneOn);
        }
    }

    /** The call screen's right button, tapped after the call ended while the screen closes, closes it without a crash. */
    @Test
    public void screenShareTappedWhileTheEndedCallCloses() throws Exception {
        FragmentActivity root = home("+237650027030");
        int me = app.settings.AppPreferences.getInstance().getCurrentUserVersion();
        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650027031", "Bob")) {
            callFromTheConversation(root, bob, me);
            UpdateRoom rung = bob.nextUpdate(UpdateRoom.class);
            FragmentActivity screen = (FragmentActivity) Robolectric.buildActivity(VoIPActivity.class, started(VoIPActivity.class)).setup().get();
            Launch.idle();
            CallIdUpdate hangUp = new CallIdUpdate();
            hangUp.callId = rung.chatId;
            bob.call(hangUp);
            waitFor("the call over", () -> VoIPService.getSharedInstance() == null);
            RoomsTest.find(screen.getWindow().getDecorView(), VoIPActivity.CallHeaderView.class, false).rightButton.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(screen.isFinishing());
        }
    }

    /** A connected call posts the ongoing-call notification; it opens the call screen again ("voip"). */
    @Test
    public void ongoingCallNotificationOpensTheCall() throws Exception {
        FragmentActivity root = home("+237650027028");
        int me = app.settings.AppPreferences.getInstance().getCurrentUserVersion();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650027029", "Bob")) {
            callFromTheConversation(root, bob, me);
            UpdateRoom rung = bob.nextUpdate(UpdateRoom.class);
            CallListUpdate answer = new CallListUpdate();
            answer.callId = rung.chatId;
            answer.ids.add(bob.user.id);
            bob.call(answer);
            waitFor("the call connected", () -> VoIPService.getSharedInstance().getCallState() == VoIPService.STATE_ESTABLISHED);
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification ongoing = shadowOf(notifications).getNotification(201);
            assertNotNull(ongoing);
            assertEquals(app.getString(R.string.ongoing_call), shadowOf(ongoing).getContentTitle().toString());
            Intent open = shadowOf(ongoing.contentIntent).getSavedIntent();
            assertEquals("voip", open.getAction());
            shadowOf(app).clearNextStartedActivities();
            Launch.open(open);
            assertNotNull(started(VoIPActivity.class));
        }
    }
}
