package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.find;
import static start.Launch.home;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.tapAt;
import static start.Launch.waitFor;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import app.main.MainFragment;
import app.settings.AppPreferences;
import app.wire2.UpdateRoom;
import chat.ConversationFragment;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ttv.TapTargetView;
import com.cyvevo.ondjoss.service.voip.VoIPService;
import com.cyvevo.ondjoss.widget.CallBannerView;
import net.lordatro.schema.CallIdUpdate;
import net.lordatro.schema.CallListUpdate;
import standin.server.AppOnServer;
import standin.server.TestClient;

/** Home's bar above the tabs while a call runs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeBadgesTest {

    /** Ada calls Bob and goes back home: the call's bar shows there; Bob hangs up: the bar goes. */
    @Test
    public void callBarOnHomeGoesWhenTheCallEnds() throws Exception {
        FragmentActivity root = home("+237650352001");
        int me = AppPreferences.getInstance().getCurrentUserVersion();
        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650352002", "Bob")) {
            UpdateRoom rung = callAndGoHome(root, bob, me);
            waitFor("the call's bar", () -> find(screen(root), v -> v instanceof CallBannerView) != null);
            View bar = find(screen(root), v -> v instanceof CallBannerView);
            ScreenDump.show("home-call-bar", screen(root));

            CallIdUpdate hangUp = new CallIdUpdate();
            hangUp.callId = rung.call.chatId;
            bob.call(hangUp);
            waitFor("the call over", () -> VoIPService.getSharedInstance() == null);
            Launch.idle();
            ScreenDump.show("home-call-ended", screen(root));
            assertEquals(View.GONE, bar.getVisibility());
        }
    }

    /** After a call that connected, the bar of the live room Ada joins next shows the room's title, not a running time. */
    @Test
    public void callBarShowsTheNextRoomsTitle() throws Exception {
        FragmentActivity root = home("+237650352003");
        int me = AppPreferences.getInstance().getCurrentUserVersion();
        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650352004", "Bob")) {
            UpdateRoom rung = callAndGoHome(root, bob, me);
            CallListUpdate answer = new CallListUpdate();
            answer.callId = rung.chatId;
            answer.ids.add(bob.user.id);
            bob.call(answer);
            waitFor("the call connected", () -> VoIPService.getSharedInstance().getCallState() == VoIPService.STATE_ESTABLISHED);
            // The bar's time reads the wall clock.
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            TextView label = (TextView) ((ViewGroup) find(screen(root), v -> v instanceof CallBannerView)).getChildAt(0);
            assertTrue(label.getText().toString().matches(root.getString(R.string.ongoing_call) + " 00:0[1-9]"));
            CallIdUpdate hangUp = new CallIdUpdate();
            hangUp.callId = rung.chatId;
            bob.call(hangUp);
            waitFor("the call over", () -> VoIPService.getSharedInstance() == null);
            Launch.idle();

            RoomsTest.createRoom(root, "Jazz tonight");
            root.onBackPressed();
            waitFor("home", () -> shown(root, MainFragment.class) != null);
            // The room's bar keeps the room's title while its time runs on.
            for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(100)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                assertEquals(View.VISIBLE, ((View) label.getParent()).getVisibility());
                assertEquals("Jazz tonight", label.getText().toString());
            }
            VoIPService.getSharedInstance().hangUp();
            waitFor("the room left", () -> VoIPService.getSharedInstance() == null || !VoIPService.getSharedInstance().isJoined());
        }
    }

    /** Ada calls Bob from their conversation, closes the money tip and goes back home. */
    private static UpdateRoom callAndGoHome(FragmentActivity root, TestClient bob, int me) throws Exception {
        CallsTest.callFromTheConversation(root, bob, me);
        UpdateRoom rung = bob.nextUpdate(UpdateRoom.class);
        waitFor("the money tip", () -> find(screen(root), v -> v instanceof TapTargetView) != null);
        tapAt(root, 1, 1);
        root.onBackPressed();
        waitFor("home", () -> shown(root, ConversationFragment.class) == null && shown(root, MainFragment.class) != null);
        // The chat slides out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return rung;
    }
}
