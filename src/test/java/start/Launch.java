package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.ui.RootActivity;
import com.cyvevo.ondjoss.ui.splash.SplashActivity;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import app.main.MainFragment;
import app.settings.AppPreferences;
import sessionmanager.NetworkManager;
import standin.server.AppOnServer;

/** Starts the program from its launcher and drives its screens as a user does. */
final class Launch {

    private Launch() {
    }

    /** The launcher's splash starts the root screen, which shows what its intent presenter picks. */
    static FragmentActivity launch() {
        // Robolectric starts the program offline: hand it the network and the config fetch it would make at start.
        AppOnServer.online();
        NetworkManager.postStartConfigFetch(1);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(RootActivity.class.getName(), next.getComponent().getClassName());
        FragmentActivity root = Robolectric.buildActivity(RootActivity.class, next).setup().get();
        idle();
        return root;
    }

    /** Signed in, the program starts on home. */
    static FragmentActivity home(String phone) throws Exception {
        AppOnServer.signIn(phone, "Ada");
        // As the profile setup does once the server has registered the user.
        AppPreferences.getInstance().setRegistrationCompleted(true);
        FragmentActivity root = launch();
        waitFor("home", () -> shown(root, MainFragment.class) != null);
        return root;
    }

    /** The system starts the root screen with an intent (a link, a share). */
    static FragmentActivity open(Intent intent) {
        FragmentActivity root = Robolectric.buildActivity(RootActivity.class, intent).setup().get();
        idle();
        return root;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
        }
    }

    static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) {
                return type.cast(f);
            }
            for (Fragment child : f.isAdded() ? f.getChildFragmentManager().getFragments() : List.<Fragment>of()) {
                if (type.isInstance(child) && child.isVisible()) {
                    return type.cast(child);
                }
            }
        }
        return null;
    }

    static View screen(FragmentActivity activity) {
        return activity.getWindow().getDecorView();
    }

    static void click(FragmentActivity activity, String text) {
        View button = ScreenDump.find(screen(activity), text);
        assertNotNull("no '" + text + "' on screen", button);
        button.performClick();
        idle();
    }
}
