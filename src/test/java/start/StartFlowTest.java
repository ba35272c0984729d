package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.ui.RootActivity;
import com.cyvevo.ondjoss.ui.splash.SplashActivity;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.main.MainFragment;
import app.onboarding.ProfileSetupFragment;
import app.phone.PhoneCodeFragment;
import app.phone.PhoneVerificationFragment;
import refresh.RefreshFragment;
import sessionmanager.NetworkManager;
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

    /** The launcher's splash starts the root screen, which shows what its intent presenter picks. */
    private static FragmentActivity launch() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Robolectric starts the program offline and it has no listener for the network coming up:
        // hand it the change and the config fetch it would make at start.
        NetworkManager.getInstance().applyNetworkAvailability();
        NetworkManager.postStartConfigFetch(1);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(RootActivity.class.getName(), next.getComponent().getClassName());
        FragmentActivity root = Robolectric.buildActivity(RootActivity.class, next).setup().get();
        idle();
        return root;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
        }
    }

    private static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) {
                return type.cast(f);
            }
            for (Fragment child : f.isAdded() ? f.getChildFragmentManager().getFragments() : java.util.List.<Fragment>of()) {
                if (type.isInstance(child) && child.isVisible()) {
                    return type.cast(child);
                }
            }
        }
        return null;
    }

    private static View screen(FragmentActivity activity) {
        return activity.getWindow().getDecorView();
    }

    private static void click(FragmentActivity activity, String text) {
        View button = ScreenDump.find(screen(activity), text);
        assertNotNull("no '" + text + "' on screen", button);
        button.performClick();
        idle();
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
        String[] tabs = {"contacts", "calls", "brivovia", "stories", "discusses"};
        int[] ids = {R.id.navigation_contacts, R.id.navigation_calls, R.id.navigation_brivovia, R.id.navigation_stories, R.id.navigation_discusses};
        for (int i = 0; i < tabs.length; i++) {
            root.findViewById(ids[i]).performClick();
            idle();
            assertNotNull(shown(root, MainFragment.class));
            ScreenDump.show("home-" + tabs[i], screen(root));
        }
        assertEquals("Ada Lovelace", server.findUser(phone).pseudo);
    }
}
