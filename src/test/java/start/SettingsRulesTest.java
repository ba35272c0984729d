package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static start.Launch.home;
import static start.Launch.idle;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import app.privacy.PrivacyFragment;
import app.profile.ProfileFragment;
import messages.OutgoingMessage;
import standin.server.AppOnServer;
import standin.server.StandInServer;
import standin.server.TestClient;
import z9.AddMembersRequest;

/** The rules behind the settings screens: a new user's privacy, a name the server refuses. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsRulesTest {

    /** Rules never saved read as the server applies them: everybody, and a stranger can add the user to a group. */
    @Test
    public void aNewUsersPrivacyReadsAsTheServerAppliesIt() throws Exception {
        FragmentActivity root = home("+237650550020");
        int me = app.settings.AppPreferences.getInstance().getCurrentUserVersion();
        SettingsTest.row(SettingsTest.settings(root), root.getString(R.string.privacy));
        waitFor("privacy", () -> shown(root, PrivacyFragment.class) != null);
        View privacy = shown(root, PrivacyFragment.class).getView();
        RecyclerView rows = Launch.find(privacy, RecyclerView.class);
        for (int title : new int[]{R.string.presence, R.string.groups}) {
            rows.scrollToPosition(title == R.string.groups ? rows.getAdapter().getItemCount() - 1 : 0);
            idle();
            waitFor(root.getString(title) + ": everybody", () -> ScreenDump.find(
                    (View) ScreenDump.find(privacy, root.getString(title)).getParent(), root.getString(R.string.everybody)) != null);
        }
        ScreenDump.show("privacy-new-user", screen(root));
        assertNull(ScreenDump.find(privacy, root.getString(R.string.nobody)));

        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650550021", "Bob")) {
            OutgoingMessage create = new OutgoingMessage();
            create.text = "Club";
            create.entityIds.add(AppOnServer.otherUser("+237650550022", "Cleo"));
            create.randomId = 55002;
            AddMembersRequest add = new AddMembersRequest();
            add.chatId = bob.call(create).entities.get(0).id;
            add.userIds.add(me);
            assertNull(bob.error(add));
        }
    }

    /** A name of spaces: the server refuses it, the screen says so and keeps the old name. */
    @Test
    public void aNameOfSpacesIsRefusedAndTheOldNameStays() throws Exception {
        String phone = "+237650550030";
        FragmentActivity root = home(phone);
        ProfileFragment profile = SettingsTest.settings(root);
        assertFalse(SettingsTest.nameDialog(profile, "   ").isShowing());
        waitFor("the refusal", () -> root.getString(R.string.invalid_name).equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the old name", () -> ScreenDump.find(profile.getView(), "Ada") != null);
        ScreenDump.show("name-refused", screen(root));
        assertEquals("Ada", StandInServer.shared().findUser(phone).pseudo);
    }
}
