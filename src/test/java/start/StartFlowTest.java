package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static start.Launch.click;
import static start.Launch.idle;
import static start.Launch.launch;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.main.MainFragment;
import app.onboarding.ProfileSetupFragment;
import app.phone.PhoneCodeFragment;
import app.phone.PhoneVerificationFragment;
import refresh.RefreshFragment;
import standin.server.StandInServer;

/** Starts the program from its launcher against the stand-in server, as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartFlowTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Also points the Remote Config stand-in (ipconfigv3) at it.
        server = StandInServer.shared();
    }

    @Test
    public void firstLaunchShowsTheWelcome() {
        FragmentActivity root = launch();

        assertNotNull(shown(root, RefreshFragment.class));
        ScreenDump.show("welcome", screen(root));
        assertNotNull(ScreenDump.find(screen(root), root.getString(R.string.welcome_to_ondjoss)));
    }

    @Test
    public void signInWithTheServersCodeReachesHome() {
        FragmentActivity root = launch();
        click(root, root.getString(R.string._continue));
        waitFor("sign-in", () -> shown(root, PhoneVerificationFragment.class) != null);
        ScreenDump.show("phone-number", screen(root));

        // The country comes from the device (Cameroon when it reports none); the number is typed.
        String prefix = ((EditText) root.findViewById(R.id.country_indicator_edt)).getText().toString();
        assertEquals("+237", prefix);
        EditText phoneField = root.findViewById(R.id.phone_number_edt);
        phoneField.requestFocus();
        phoneField.setText("650000101");
        idle();
        assertTrue("continue stays disabled", root.findViewById(R.id.continue_btn).isEnabled());
        root.findViewById(R.id.continue_btn).performClick();
        String phone = (prefix + "650000101").replaceAll("[^0-9]", "");
        waitFor("the code screen", () -> shown(root, PhoneCodeFragment.class) != null && server.lastCode(phone) != null);
        ScreenDump.show("code", screen(root));

        ((EditText) root.findViewById(R.id.code_tf)).setText(server.lastCode(phone));
        waitFor("profile setup", () -> shown(root, ProfileSetupFragment.class) != null);
        ScreenDump.show("profile-setup", screen(root));

        ((EditText) root.findViewById(R.id.phone_number_edt)).setText("Ada Lovelace");
        root.findViewById(R.id.continue_btn).performClick();
        waitFor("home", () -> shown(root, MainFragment.class) != null);
        ScreenDump.show("home", screen(root));
        String[] tabs = {"contacts", "calls", "stories", "discusses", "brivovia"};
        int[] ids = {R.id.navigation_contacts, R.id.navigation_calls, R.id.navigation_stories, R.id.navigation_discusses, R.id.navigation_brivovia};
        for (int i = 0; i < tabs.length; i++) {
            root.findViewById(ids[i]).performClick();
            idle();
            if (ids[i] == R.id.navigation_brivovia) {
                // A new user's rooms tab first asks for the room setup.
                waitFor("the room setup", () -> shown(root, app.voip.ui.SetupPromptFragment.class) != null);
            } else {
                assertNotNull(shown(root, MainFragment.class));
            }
            ScreenDump.show("home-" + tabs[i], screen(root));
        }
        assertEquals("Ada Lovelace", server.findUser(phone).pseudo);
    }
}
