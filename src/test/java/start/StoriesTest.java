package start;

import static org.junit.Assert.assertTrue;
import static start.Launch.home;
import static start.Launch.screen;
import static start.Launch.waitFor;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.session.MessageSender;
import app.util.Utils;
import messages.MessageRange;
import protocol.IdVector;
import protocol.ProfilePacket;
import standin.server.StandInServer;
import standin.server.TestClient;

/** The stories tab and the stories of the user and two contacts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoriesTest {

    /** A contact's story posted while the program runs shows on the tab; once deleted it goes. */
    @Test
    public void contactsStoryComesAndGoes() throws Exception {
        FragmentActivity root = home("+237650028001");
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650028002", "Bob");
        root.findViewById(R.id.navigation_stories).performClick();
        Launch.idle();
        long id = postStory(bob, "hi from Bob");
        waitFor("Bob's story on the tab", () -> ScreenDump.texts(screen(root)).contains("Bob"));
        ScreenDump.show("stories-bob", screen(root));
        IdVector delete = new IdVector();
        delete.ids.add(id);
        delete.peer = MessageSender.peerOf(0, bob.user.id);
        delete.enabled = true;
        assertTrue(((MessageRange) bob.call(delete)).limit == 1);
        waitFor("Bob's story gone", () -> !ScreenDump.texts(screen(root)).contains("Bob"));
    }

    /** A story of this client's user (a text on its own UserPeer); its id. */
    private static long postStory(TestClient client, String text) {
        ProfilePacket story = new ProfilePacket();
        story.name = text;
        story.details = MessageSender.peerOf(0, client.user.id);
        story.sequence = Utils.random.nextLong();
        return client.call(story).id;
    }
}
