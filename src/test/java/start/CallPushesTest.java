package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.home;
import static start.Launch.waitFor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.cyvevo.ondjoss.AppShell;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import net.lordatro.schema.CallIdUpdate;
import net.lordatro.schema.CallListUpdate;
import net.lordatro.schema.CallStateUpdate;
import standin.server.AppOnServer;
import standin.server.TestClient;

/** A call or a live session that the caller gives up before the app's user answers reaches the device as a push. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallPushesTest {

    /** The caller rings (the user ids given: a call, or a live-session request), with video on or not, and hangs up. */
    private static void ringAndHangUp(TestClient caller, long callId, boolean video, Integer... ids) {
        CallListUpdate ring = new CallListUpdate();
        ring.callId = callId;
        ring.ids.addAll(java.util.Arrays.asList(ids));
        caller.call(ring);
        if (video) {
            CallStateUpdate camera = new CallStateUpdate();
            camera.timestamp = callId;
            camera.count = caller.user.id;
            camera.canSpeak = true;
            camera.flags = 32;
            caller.call(camera);
        }
        CallIdUpdate hangUp = new CallIdUpdate();
        hangUp.callId = callId;
        caller.call(hangUp);
    }

    /** The push handed to the app; the text of the notification it posted, titled with the caller's name. */
    private static String notified(String caller, int count) throws Exception {
        HomeListTest.deliverPush();
        waitFor("the notification of " + caller, () -> HomeListTest.notifications() == count);
        return HomeListTest.notification(caller);
    }

    /** The lines that the notification with this title lists. */
    private static List<String> lines(String title) {
        NotificationManager manager = (NotificationManager) AppShell.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> lines = new ArrayList<>();
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            CharSequence[] shown = posted.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            if (title.equals(String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TITLE))) && shown != null) {
                for (CharSequence line : shown) {
                    lines.add(String.valueOf(line));
                }
            }
        }
        return lines;
    }

    /** Offline, the app's user misses a voice call, a video call and a live session, each from another user. */
    @Test
    public void unansweredCallsAndSessionsAreNotified() throws Exception {
        home("+237650660001");
        int me = HomeListTest.offline();
        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650660002", "Bob");
             TestClient cleo = TestClient.signedIn(AppOnServer.server, "+237650660003", "Cleo");
             TestClient eve = TestClient.signedIn(AppOnServer.server, "+237650660004", "Eve")) {
            ringAndHangUp(bob, 6600101, false, me);
            assertEquals("Missed voice call", notified("Bob", 1));

            ringAndHangUp(cleo, 6600102, true, me);
            assertEquals("Missed video call", notified("Cleo", 2));

            ringAndHangUp(eve, 6600103, false, me, eve.user.id);
            assertEquals("Missed ixleza", notified("Eve", 3));

            // Bob's second call gets a line of its own in Bob's notification.
            ringAndHangUp(bob, 6600104, true, me);
            HomeListTest.deliverPush();
            waitFor("both of Bob's calls", () -> lines("Bob").equals(List.of("Missed voice call", "Missed video call")));
        }
    }
}
