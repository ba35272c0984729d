package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.find;
import static start.Launch.home;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.tapAt;
import static start.Launch.waitFor;

import android.os.Looper;
import android.view.View;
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
import com.cyvevo.ondjoss.components.ttv.TapTargetView;
import com.cyvevo.ondjoss.service.voip.VoIPService;
import com.cyvevo.ondjoss.widget.CallBannerView;
import net.lordatro.schema.CallIdUpdate;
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
            CallsTest.callFromTheConversation(root, bob, me);
            UpdateRoom rung = bob.nextUpdate(UpdateRoom.class);
            waitFor("the money tip", () -> find(screen(root), v -> v instanceof TapTargetView) != null);
            tapAt(root, 1, 1);
            root.onBackPressed();
            waitFor("home", () -> shown(root, ConversationFragment.class) == null && shown(root, MainFragment.class) != null);
            // The chat slides out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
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
}
