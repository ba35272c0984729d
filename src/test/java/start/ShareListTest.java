package start;

import static start.Launch.home;
import static start.Launch.open;
import static start.Launch.pickerRow;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.session.MessageSender;
import app.settings.AppPreferences;
import app.stories.ShareSelectFragment;
import app.util.Utils;
import protocol.ProfilePacket;
import standin.server.StandInServer;
import standin.server.TestClient;

/** The share picker's list follows the chats while it is open. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareListTest {

    /** A chat begun by a new contact while text waits in the picker shows among its rows. */
    @Test
    public void newChatShowsInTheOpenPicker() throws Exception {
        home("+237650344101");
        FragmentActivity root = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "a note"));
        waitFor("the picker", () -> shown(root, ShareSelectFragment.class) != null);
        TestClient cy = TestClient.signedIn(StandInServer.shared(), "+237650344102", "Cy");
        ProfilePacket hello = new ProfilePacket();
        hello.name = "hello";
        hello.details = MessageSender.peerOf(AppPreferences.getInstance().getCurrentUser().id, 0);
        hello.sequence = Utils.random.nextLong();
        cy.call(hello);
        waitFor("Cy in the picker", () -> pickerRow(screen(root), cy.user.id) != null);
        ScreenDump.show("share-picker-new-chat", screen(root));
    }
}
