package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.click;
import static start.Launch.home;
import static start.Launch.idle;
import static start.Launch.launch;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.List;

import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.ui.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.main.MainFragment;
import app.phone.PhoneCodeFragment;
import app.share.StoriesFragment;
import app.phone.PhoneVerificationFragment;
import app.session.MessageSender;
import protocol.ProfilePacket;
import refresh.RefreshFragment;
import standin.server.StandInServer;
import standin.server.TestClient;

/** Logging out from settings, then another user signing in on the same device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogoutTest {

    /** The other user writes to this user id. */
    private static void write(TestClient other, int to, String text, long sequence) {
        ProfilePacket message = new ProfilePacket();
        message.name = text;
        message.details = MessageSender.peerOf(to, 0);
        message.sequence = sequence;
        other.call(message);
    }

    /** What the stories tab shows. */
    private static List<String> stories(FragmentActivity root) {
        StoriesFragment tab = shown(root, StoriesFragment.class);
        return tab == null ? List.of() : ScreenDump.texts(tab.getView());
    }

    @Test
    public void anotherUserSignsInAfterTheLogoutAndSeesOnlyTheirChats() throws Exception {
        StandInServer server = StandInServer.shared();
        String ada = "+237650334001";
        FragmentActivity root = home(ada);
        int adaId = server.findUser(ada).id;
        try (TestClient bob = TestClient.signedIn(server, "+237650334002", "Bob");
             TestClient cleo = TestClient.signedIn(server, "+237650334003", "Cleo");
             TestClient dan = TestClient.signedIn(server, "+237650334004", "Dan")) {
            write(bob, adaId, "hello Ada", 3401);
            root.findViewById(R.id.navigation_discusses).performClick();
            waitFor("Ada's chat with Bob", () -> ScreenDump.find(screen(root), "hello Ada") != null);
            // Bob's story, on Ada's stories tab and then on the next user's.
            bob.call(StoriesTest.story(bob.user.id, "hi from Bob"));
            root.findViewById(R.id.navigation_stories).performClick();
            waitFor("Bob's story on Ada's tab", () -> stories(root).contains("Bob"));
            // Dan writes to Cleo while she is not on this device.
            write(dan, cleo.user.id, "hello Cleo", 3402);

            SettingsTest.menu(SettingsTest.settings(root), R.string.disconnect);
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            for (Button button : SettingsTest.all(dialog, Button.class)) {
                if (button.getText().toString().equalsIgnoreCase(root.getString(R.string.disconnect))) {
                    button.performClick();
                }
            }
            idle();
            waitFor("signed out", () -> shadowOf(root).peekNextStartedActivity() != null);
            assertEquals(SplashActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
            waitFor("Ada's session ended", () -> server.getLog().contains("session of user " + adaId + " ended"));

            FragmentActivity again = launch();
            assertNotNull(shown(again, RefreshFragment.class));
            ScreenDump.show("logged-out", screen(again));
            click(again, again.getString(R.string._continue));
            waitFor("sign-in", () -> shown(again, PhoneVerificationFragment.class) != null);
            ((EditText) again.findViewById(R.id.phone_number_edt)).setText("650334003");
            idle();
            again.findViewById(R.id.continue_btn).performClick();
            waitFor("the code screen", () -> shown(again, PhoneCodeFragment.class) != null && server.lastCode("+237650334003") != null);
            ((EditText) again.findViewById(R.id.code_tf)).setText(server.lastCode("+237650334003"));
            waitFor("home", () -> shown(again, MainFragment.class) != null);
            again.findViewById(R.id.navigation_discusses).performClick();
            waitFor("Cleo's chat with Dan", () -> ScreenDump.find(screen(again), "hello Cleo") != null);
            ScreenDump.show("second-user-chats", screen(again));
            assertNull("Ada's chat shows to Cleo", ScreenDump.find(screen(again), "hello Ada"));
            again.findViewById(R.id.navigation_stories).performClick();
            waitFor("Bob's story on Cleo's tab", () -> stories(again).contains("Bob"));
            ScreenDump.show("second-user-stories", screen(again));
        }
    }
}
