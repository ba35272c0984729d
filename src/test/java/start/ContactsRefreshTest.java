package start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.home;
import static start.Launch.idle;
import static start.Launch.screen;
import static start.Launch.waitFor;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.ui.ListRowView;
import app.wire.Tag;
import app.ui.ConversationItemView;
import standin.server.StandInServer;
import standin.server.TestClient;

/**
 * The contacts tab asks the server for its contact list each time it shows again: who left is
 * dropped, and who registered since the import is listed under the phone book's name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsRefreshTest {

    private static boolean listed(View view, String name) {
        if (view instanceof ListRowView && view.isShown() && ((ListRowView) view).getData().isPresent()) {
            return ((ListRowView) view).getData().get().getTitle().contains(name);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (listed(((ViewGroup) view).getChildAt(i), name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theTabShowingAgainDropsWhoLeftAndListsWhoRegistered() throws Exception {
        TestClient.signedIn(StandInServer.shared(), "+237650036102", "Lin").close();
        TestClient max = TestClient.signedIn(StandInServer.shared(), "+237650036103", "Max");
        Launch.phonebook("Lin", "+237650036102", "Max", "+237650036103", "Dan Dee", "+237650700102");
        FragmentActivity root = home("+237650036101");
        // Home asks to read the phone book, its rationale first; the user lets it.
        Dialog rationale = ShadowDialog.getShownDialogs().stream()
                .filter(d -> ScreenDump.find(d.getWindow().getDecorView(), root.getString(R.string._continue)) != null).findFirst().get();
        ScreenDump.find(rationale.getWindow().getDecorView(), root.getString(R.string._continue)).performClick();
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(root).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        root.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        idle();
        root.findViewById(R.id.navigation_contacts).performClick();
        waitFor("Lin and Max in the contacts tab", () -> listed(screen(root), "Lin") && listed(screen(root), "Max"));

        Tag deletion = new Tag();
        deletion.text = "moving on";
        max.call(deletion);
        root.findViewById(R.id.navigation_discusses).performClick();
        idle();
        root.findViewById(R.id.navigation_contacts).performClick();
        waitFor("the contacts tab with Lin", () -> listed(screen(root), "Lin"));
        waitFor("Max dropped from the contacts tab", () -> !listed(screen(root), "Max"));
        ScreenDump.show("contacts-refreshed", screen(root));
        assertTrue("Lin stays", listed(screen(root), "Lin"));

        // Dan, in the phone book but not on the server at the import, registers.
        TestClient.signedIn(StandInServer.shared(), "+237650700102", "Dan").close();
        root.findViewById(R.id.navigation_discusses).performClick();
        idle();
        root.findViewById(R.id.navigation_contacts).performClick();
        waitFor("Dan Dee in the contacts tab", () -> listed(screen(root), "Dan Dee"));
        // His chat, where the joined line came, is titled so too.
        root.findViewById(R.id.navigation_discusses).performClick();
        waitFor("Dan Dee's chat", () -> Launch.find(screen(root), v -> v instanceof ConversationItemView && v.isShown()
                && ((ConversationItemView) v).getTitle().equals("Dan Dee")) != null);
    }
}
