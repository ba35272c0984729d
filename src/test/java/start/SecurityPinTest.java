package start;

import static org.junit.Assert.assertTrue;
import static start.Launch.find;
import static start.Launch.home;
import static start.Launch.idle;
import static start.Launch.launch;
import static start.Launch.pin;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.os.SystemClock;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.AppLockManager;
import com.cyvevo.ondjoss.data.DataManager;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import app.lock.LockActivity;
import app.security.SecurityFragment;

/** A PIN set from Settings → Security is asked for when the program starts again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SecurityPinTest {

    /** Taps the row at this position of the screen's list. */
    static void tapRow(View screen, int position) {
        RecyclerView list = find(screen, RecyclerView.class);
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    @Test
    public void pinSetInSecurityIsAskedAtTheNextStart() throws Exception {
        FragmentActivity root = home("+237650026011");
        SettingsTest.row(SettingsTest.settings(root), root.getString(R.string.security));
        waitFor("the security screen", () -> shown(root, SecurityFragment.class) != null);
        idle();
        SecurityFragment security = shown(root, SecurityFragment.class);
        ScreenDump.show("security", security.getView());

        tapRow(security.getView(), 1);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ScreenDump.find(sheet, root.getString(R.string.pin_code)).performClick();
        idle();
        waitFor("the PIN setup", () -> shown(root, LockActivity.class) != null);
        pin(shown(root, LockActivity.class), "2468");
        pin(shown(root, LockActivity.class), "2468");
        DataManager data = DataManager.getInstance();
        waitFor("the PIN saved", data::isAccessCodeEnabled);
        waitFor("back on security", () -> shown(root, SecurityFragment.class) != null);

        // Started again in a new process a while later, with auto-lock on.
        data.setAccessCodeAutoLockDelay(1);
        data.setLastUnlockTime((int) (SystemClock.elapsedRealtime() / 1000));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        Field coldStart = AppLockManager.class.getDeclaredField("instance");
        coldStart.setAccessible(true);
        coldStart.set(null, null);
        FragmentActivity again = launch();
        waitFor("the lock screen", () -> shown(again, LockActivity.class) != null);
        ScreenDump.show("lock-at-start", screen(again));
        pin(shown(again, LockActivity.class), "1111");
        assertTrue(data.isAppLocked());
        pin(shown(again, LockActivity.class), "2468");
        waitFor("unlocked", () -> !data.isAppLocked() && shown(again, LockActivity.class) == null);
    }
}
