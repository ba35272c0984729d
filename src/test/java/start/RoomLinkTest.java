package start;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.home;
import static start.Launch.open;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;


import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.room.RoomSheetFragment;
import app.settings.AppPreferences;
import net.lordatro.schema.CallIdResponse;
import net.lordatro.schema.CallListUpdate;
import net.lordatro.schema.PhoneCallRequest;
import standin.server.AppOnServer;
import standin.server.TestClient;

/** Links to a live room open its sheet; joining from it enters the room on the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomLinkTest {

    /** The other user opens a room (joining a new id makes it) and asks for its link, as the room screen does. */
    private static String roomLink(TestClient host, long roomId) {
        CallListUpdate join = new CallListUpdate();
        join.callId = roomId;
        join.ids.add(host.user.id);
        host.call(join);
        PhoneCallRequest link = new PhoneCallRequest();
        link.callId = roomId;
        return String.valueOf(host.call(link).callId);
    }

    private static View sheet(FragmentActivity root) {
        waitFor("the room's sheet", () -> shown(root, RoomSheetFragment.class) != null
                && ScreenDump.find(shown(root, RoomSheetFragment.class).getView(), "Join now") != null);
        return shown(root, RoomSheetFragment.class).getView();
    }

    @Test
    public void talkLinkShowsTheRoomAndJoinsIt() throws Exception {
        home("+237650000401");
        int me = AppPreferences.getInstance().getCurrentUserVersion();
        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650000402", "Bob")) {
            String hash = roomLink(bob, 4010001);
            FragmentActivity root = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://chatapp.example/talk/" + hash)));
            View sheet = sheet(root);
            ScreenDump.show("room-sheet", sheet.getRootView());
            assertNotNull(ScreenDump.find(sheet, "Created by " + bob.user.getDisplayName()));
            assertNotNull(ScreenDump.find(sheet, "1 member"));

            View join = (View) ScreenDump.find(sheet, "Join now").getParent();
            float x = join.getLeft() + join.getWidth() / 2f;
            float y = join.getTop() + join.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            sheet.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            sheet.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            // The list takes a tap once no second tap can follow.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            CallIdResponse info = new CallIdResponse();
            info.callId = 4010001;
            waitFor("joined on the server", () -> bob.call(info).calls.stream().anyMatch(p -> p.userId == me));
        }
    }

    @Test
    public void appLinkOpensTheSameSheet() throws Exception {
        home("+237650000403");
        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650000404", "Bob")) {
            String hash = roomLink(bob, 4030001);
            sheet(open(new Intent(Intent.ACTION_VIEW, Uri.parse("od:join_brivovia?hash=" + hash))));
        }
    }
}
