package start;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static start.Launch.home;
import static start.Launch.idle;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.session.ChatManager;
import app.util.MediaFiles;
import app.util.Utils;

/** The warning that the phone runs out of space. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FreeSpaceTest {

    @Test
    public void lowSpaceWarnsOnReturnOnceInThreeDays() throws Exception {
        FragmentActivity root = home("+237650000401");
        // 2560 free blocks of 4 KB: 10 MB.
        ShadowStatFs.registerStats(MediaFiles.getRootDir(), 100000, 2560, 2560);

        Dialog warning = comeBack(root);
        assertNotNull("no space warning", warning);
        ScreenDump.show("no-space", warning.getWindow().getDecorView());
        assertNotNull(ScreenDump.find(warning.getWindow().getDecorView(), "No more space"));
        warning.cancel();
        idle();

        // Warned once, the program keeps quiet for three days.
        assertNull(comeBack(root));
        ChatManager.getInstance().getPreferences().edit()
                .putLong("last_space_check", System.currentTimeMillis() - Duration.ofDays(3).toMillis()).commit();
        assertNotNull(comeBack(root));
    }

    /** Home goes to the background and back on a phone whose system does not manage storage (before 8.0). */
    private static Dialog comeBack(FragmentActivity root) throws InterruptedException {
        ShadowDialog.reset();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(root);
            ReflectionHelpers.callInstanceMethod(Activity.class, root, "performResume",
                    ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "resume"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // The check waits 2 s on its queue; once past it, the queue runs what follows after the check.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        CountDownLatch checked = new CountDownLatch(1);
        Utils.globalQueue.post(checked::countDown);
        assertTrue(checked.await(10, TimeUnit.SECONDS));
        idle();
        return ShadowDialog.getLatestDialog();
    }
}
