package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.utils.CipherUtils;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.chat.message.User;
import app.util.Utils;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppPreferencesTest {

    @Before
    public void setUp() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        AppShell.context = AppShell.appContext = AppShell.applicationContext = AppShell.c = app;
        AppShell.handler = new Handler(Looper.getMainLooper());
        forgetInstance();
    }

    @Test
    public void keepsSignedInUserAndFlagsAcrossRestart() throws Exception {
        AppPreferences prefs = AppPreferences.getInstance();
        User user = new User();
        user.flags = 1 | 16;
        user.id = 42;
        user.pseudo = "ada";
        user.e164Phone = "+237600000001";
        prefs.setCurrentUser(user);
        prefs.setRegistrationCompleted(true);
        prefs.setFirstTimeAppLaunched(false);
        prefs.setNeedProfileInfo(true);
        waitForWrites();

        forgetInstance();
        AppPreferences reloaded = AppPreferences.getInstance();
        assertEquals(42, reloaded.getCurrentUser().id);
        assertEquals("ada", reloaded.getCurrentUser().pseudo);
        assertEquals("+237600000001", reloaded.getCurrentUser().e164Phone);
        assertTrue(reloaded.isRegistrationCompleted());
        assertFalse(reloaded.isFirstTimeAppLaunched());
        assertTrue(reloaded.isNeedProfileInfo());

        reloaded.clearSession();
        assertFalse(reloaded.isRegistrationCompleted());
        assertTrue(reloaded.isFirstTimeAppLaunched());
        forgetInstance();
        assertNull(AppPreferences.getInstance().getCurrentUser());
    }

    @Test
    public void movesLegacyEncryptedFlagsIntoTheStore() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        context.getSharedPreferences(Utils.md5("AppPrefs"), Context.MODE_PRIVATE).edit()
                .putString("first_time_app_launched", CipherUtils.encode("false".getBytes(StandardCharsets.UTF_8)))
                .putString("need_profile_info", CipherUtils.encode("true".getBytes(StandardCharsets.UTF_8)))
                .commit();

        AppPreferences prefs = AppPreferences.getInstance();
        assertFalse(prefs.isFirstTimeAppLaunched());
        assertTrue(prefs.isNeedProfileInfo());
        // Without a user the migrated registration flag does not count
        assertFalse(prefs.isRegistrationCompleted());
        assertTrue(context.getSharedPreferences(Utils.md5("AppPrefs"), Context.MODE_PRIVATE).getAll().isEmpty());
    }

    private static void waitForWrites() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Utils.globalQueue.runOnWorkerThread(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private static void forgetInstance() throws Exception {
        Field instance = AppPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
