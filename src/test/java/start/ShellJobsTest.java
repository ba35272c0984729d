package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.home;
import static start.Launch.idle;
import static start.Launch.launch;
import static start.Launch.open;
import static start.Launch.pin;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.AppLockManager;
import com.cyvevo.ondjoss.components.FeedbackDialog;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.ui.obsolete.ObsoleteActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;

import app.base.Navigator;
import app.lock.LockActivity;
import app.security.SecurityFragment;
import app.settings.AppPreferences;
import app.stories.ShareSelectFragment;
import app.util.Utils;
import chat.ConversationFragment;
import sessionmanager.NetworkManager;
import standin.server.AppOnServer;
import standin.server.StandInServer;
import update.AppUpdate;

/** The shell's jobs from the launcher: app lock, links and shares, the update wall. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellJobsTest {

    @Test
    public void appLockAsksForTheChosenPin() throws Exception {
        FragmentActivity root = home("+237650000304");
        SecurityFragment security = new SecurityFragment();
        Navigator.open(root, security, null, false);
        idle();
        // What the security screen runs once PIN is picked as the access code's type.
        security.launchLockScreen(0);
        waitFor("the PIN setup", () -> shown(root, LockActivity.class) != null);
        pin(shown(root, LockActivity.class), "1234");
        pin(shown(root, LockActivity.class), "1234");
        DataManager data = DataManager.getInstance();
        waitFor("the PIN saved", data::isAccessCodeEnabled);
        // Auto-lock "enabled", then the program starts again in a new process a while later.
        data.setAccessCodeAutoLockDelay(1);
        data.setLastUnlockTime((int) (SystemClock.elapsedRealtime() / 1000));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        Field coldStart = AppLockManager.class.getDeclaredField("instance");
        coldStart.setAccessible(true);
        coldStart.set(null, null);
        try {
            FragmentActivity again = launch();
            waitFor("the lock screen", () -> shown(again, LockActivity.class) != null);
            ScreenDump.show("lock", screen(again));
            pin(shown(again, LockActivity.class), "9999");
            assertTrue(data.isAppLocked());
            pin(shown(again, LockActivity.class), "1234");
            waitFor("unlocked", () -> !data.isAppLocked() && shown(again, LockActivity.class) == null);
        } finally {
            data.setAccessCodeEnabled(false);
        }
    }

    @Test
    public void linkToAUserOpensTheirChat() throws Exception {
        home("+237650000301");
        int bob = AppOnServer.otherUser("+237650000302", "Bob");
        StandInServer.shared().findUser("+237650000302").username = "bob";

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://chatapp.example/u/bob"));
        FragmentActivity root = open(link);
        waitFor("the chat", () -> shown(root, ConversationFragment.class) != null);
        assertEquals(bob, shown(root, ConversationFragment.class).getArguments().getInt("recipient_id"));
    }

    @Test
    public void sharedTextOpensTheChatPicker() throws Exception {
        home("+237650000303");

        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "see this");
        FragmentActivity root = open(share);
        waitFor("the chat picker", () -> shown(root, ShareSelectFragment.class) != null);
        ScreenDump.show("share-picker", screen(root));
    }

    @Test
    public void updateWallStaysInForce() throws Exception {
        StandInServer.shared().setUpdateAvailable(true);
        AppPreferences.getInstance().setLastUpdateRequestTime(0);
        try {
            FragmentActivity root = launch();
            waitFor("the update wall", () -> shadowOf(root).peekNextStartedActivity() != null);
            Intent next = shadowOf(root).getNextStartedActivity();
            assertEquals(ObsoleteActivity.class.getName(), next.getComponent().getClassName());
            ObsoleteActivity wall = Robolectric.buildActivity(ObsoleteActivity.class, next).setup().get();
            ScreenDump.show("update-wall", screen(wall));
            assertNotNull(ScreenDump.find(screen(wall), wall.getString(R.string.deprecated_application)));
            wall.onBackPressed();
            assertFalse(wall.isFinishing());
            ScreenDump.find(screen(wall), "Update").performClick();
            assertEquals("https://play.google.com/store/apps/details?id=" + wall.getPackageName(), shadowOf(wall).getNextStartedActivity().getDataString());

            // Started again, the program goes straight back to the wall without asking the server.
            StandInServer.shared().setUpdateAvailable(false);
            FragmentActivity again = launch();
            Intent back = shadowOf(again).getNextStartedActivity();
            assertNotNull(back);
            assertEquals(ObsoleteActivity.class.getName(), back.getComponent().getClassName());
        } finally {
            StandInServer.shared().setUpdateAvailable(false);
            AppPreferences.getInstance().setPendingUpdate(new AppUpdate());
        }
    }

    @Test
    public void updateDialogOpensTheStorePage() throws Exception {
        StandInServer.shared().setUpdateAvailable(false);
        AppPreferences.getInstance().setLastUpdateRequestTime(0);
        FragmentActivity root = launch();
        waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof FeedbackDialog);
        FeedbackDialog dialog = (FeedbackDialog) ShadowDialog.getLatestDialog();
        ScreenDump.show("update-dialog", dialog.getWindow().getDecorView());
        dialog.getConfirmButton().performClick();
        assertFalse(dialog.isShowing());
        Intent store = shadowOf(root).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=" + root.getPackageName(), store.getDataString());
    }

    @Test
    public void playInstallAsksPlayForItsUpdate() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        StandInServer.shared().setUpdateAvailable(false);
        AppPreferences.getInstance().setLastUpdateRequestTime(0);
        launch();
        // Google Play is not on this host: its update service answers "API not available" (-9).
        waitFor("Google Play asked", () -> ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains("AppUpdateService : onError(-9)")));
        assertFalse(ShadowDialog.getLatestDialog() instanceof FeedbackDialog);
    }

    @Test
    public void bannerShowsWhileTheNetworkIsAway() throws Exception {
        FragmentActivity root = home("+237650000305");
        String offline = root.getString(R.string.not_connected);
        network(false);
        waitFor("the offline banner", () -> showing(root, offline));
        ScreenDump.show("offline-banner", screen(root));

        network(true);
        waitFor("back online", () -> NetworkManager.getInstance().isConnected());
        String online = root.getString(R.string.connected);
        waitFor("the banner hidden", () -> !showing(root, offline) && !showing(root, online));

        // The phone loses its network altogether: no active network, no capabilities to read.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo wifi = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        NetworkManager.getInstance().applyNetworkAvailability();
        waitFor("the offline banner again", () -> showing(root, offline));
        shadowOf(cm).setActiveNetworkInfo(wifi);
        network(true);
    }

    @Test
    public void appIsInTheBackgroundOnlyWhileItsScreenIsPaused() throws Exception {
        home("+237650000306");
        stageQueueDone();
        assertTrue(AppShell.inForeground);
        // The user leaves the app for another one.
        Launch.controller.pause();
        stageQueueDone();
        assertFalse(AppShell.inForeground);
    }

    /** The foreground state is set on the stage queue. */
    private static void stageQueueDone() {
        AtomicBoolean ran = new AtomicBoolean();
        Utils.stageQueue.postRunnable(() -> ran.set(true));
        waitFor("the stage queue", ran::get);
    }

    /** The banner's delays run on the main looper's clock. */
    private static boolean showing(FragmentActivity root, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return ScreenDump.find(screen(root), text) != null;
    }

    private static void network(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        NetworkManager.getInstance().applyNetworkAvailability();
    }
}
