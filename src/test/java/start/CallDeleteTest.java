package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static start.Launch.home;
import static start.Launch.idle;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.main.MainFragment;
import app.session.ChatManager;
import standin.server.AppOnServer;
import standin.server.TestClient;

/** Calls deleted one by one from the calls tab stay deleted when the program starts again, the others named. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallDeleteTest {

    private static final List<String> NAMES = List.of("Bob", "Cleo", "Dan", "Eve");

    /** The caller's name on the row's menu sheet. */
    private static String nameOn(View sheet) {
        for (String name : NAMES) {
            if (ScreenDump.find(sheet, name) != null) {
                return name;
            }
        }
        throw new AssertionError("no caller on the row's menu");
    }

    @Test
    public void twoDeletedCallsStayDeletedAfterARestart() throws Exception {
        FragmentActivity root = home("+237650550001");
        int me = app.settings.AppPreferences.getInstance().getCurrentUserVersion();
        List<TestClient> callers = new ArrayList<>();
        try {
            for (int i = 0; i < NAMES.size(); i++) {
                callers.add(TestClient.signedIn(AppOnServer.server, "+23765055000" + (i + 2), NAMES.get(i)));
                CallsTest.missedCallFrom(callers.get(i), me, 5500101 + i);
            }
            root.findViewById(R.id.navigation_calls).performClick();
            waitFor("the four calls", () -> CallsTest.callRows(screen(root)).size() == 4);
            List<String> deleted = new ArrayList<>();
            for (int left = 3; left >= 2; left--) {
                View sheet = CallsTest.rowMenu(root, CallsTest.callRows(screen(root)).get(0));
                deleted.add(nameOn(sheet));
                RoomsTest.tap(sheet, root.getString(R.string.delete));
                int rows = left;
                waitFor("the call's row gone", () -> CallsTest.callRows(screen(root)).size() == rows);
            }

            // The process ends: what it held in memory is gone, the store stays.
            root.finish();
            idle();
            ChatManager.getInstance().clearCache();
            FragmentActivity again = Launch.launch();
            waitFor("home", () -> shown(again, MainFragment.class) != null);
            again.findViewById(R.id.navigation_calls).performClick();
            waitFor("the history", () -> CallsTest.callRows(screen(again)).size() >= 2);
            idle();
            ScreenDump.show("calls-after-restart", screen(again));
            assertEquals(2, CallsTest.callRows(screen(again)).size());
            for (int i = 0; i < 2; i++) {
                // None of the callers has a chat with the user: the history brings their names back.
                View sheet = CallsTest.rowMenu(again, CallsTest.callRows(screen(again)).get(i));
                assertTrue("the row's menu opened", ShadowDialog.getLatestDialog().isShowing());
                String name = nameOn(sheet);
                assertTrue(name + " was deleted", !deleted.contains(name));
                ShadowDialog.getLatestDialog().cancel();
                idle();
            }
        } finally {
            for (TestClient caller : callers) {
                caller.close();
            }
        }
    }
}
