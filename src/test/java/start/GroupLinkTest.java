package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static start.Launch.home;
import static start.Launch.open;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import api.FeesRequest;
import api.GroupInfoRequest;
import app.groupjoin.GroupPreviewFragment;
import app.settings.AppPreferences;
import chat.ConversationFragment;
import messages.OutgoingMessage;
import standin.server.StandInServer;
import standin.server.TestClient;

/** Links to a group, from the system, open its preview from the server with a way to join it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupLinkTest {

    /** Another user's group "Club", made and linked as the app does; its invite hash. */
    private static String club(TestClient owner) {
        OutgoingMessage create = new OutgoingMessage();
        create.text = "Club";
        create.randomId = 1;
        FeesRequest link = new FeesRequest();
        link.chatId = owner.call(create).entities.get(0).id;
        return owner.call(link).inviteHash;
    }

    private static GroupPreviewFragment preview(String link) {
        FragmentActivity root = open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        waitFor("the group's preview", () -> shown(root, GroupPreviewFragment.class) != null
                && ScreenDump.find(shown(root, GroupPreviewFragment.class).getView(), "Club") != null);
        return shown(root, GroupPreviewFragment.class);
    }

    @Test
    public void webLinkPreviewsTheGroupAndJoins() throws Exception {
        home("+237650000401");
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650000402", "Bob");
        String hash = club(bob);

        GroupPreviewFragment sheet = preview("https://chatapp.example/group/" + hash);
        FragmentActivity root = sheet.requireActivity();
        ScreenDump.show("group-preview", sheet.getView());
        assertNotNull(ScreenDump.find(sheet.getView(), "Created by Bob"));
        assertNotNull(ScreenDump.find(sheet.getView(), "1 member"));

        ScreenDump.find(sheet.getView(), sheet.getString(R.string.join_the_group)).performClick();
        waitFor("the group's chat", () -> shown(root, ConversationFragment.class) != null
                && ScreenDump.find(shown(root, ConversationFragment.class).getView(), "Club") != null);
        GroupInfoRequest info = new GroupInfoRequest();
        info.hash = hash;
        assertEquals(AppPreferences.getInstance().getCurrentUser().id, bob.call(info).members.get(1).userId);
        bob.close();
    }

    @Test
    public void appLinkPreviewsTheGroup() throws Exception {
        home("+237650000403");
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650000404", "Bob");
        preview("od:join_group?hash=" + club(bob));
        bob.close();
    }
}
