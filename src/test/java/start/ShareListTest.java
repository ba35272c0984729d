package start;

import static start.Launch.home;
import static start.Launch.open;
import static start.Launch.pickerRow;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.content.Intent;
import android.text.Layout;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.session.ChatManager;
import app.session.MessageSender;
import app.settings.AppPreferences;
import app.stories.ShareSelectFragment;
import app.ui.CheckableRowView;
import app.util.Utils;
import auth.requests.RegistrationRequest;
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
        say(cy, "hello");
        waitFor("Cy in the picker", () -> pickerRow(screen(root), cy.user.id) != null);
        ScreenDump.show("share-picker-new-chat", screen(root));
    }

    /** A contact's new name, saved while the picker is open, shows on its row. */
    @Test
    public void newNameShowsInTheOpenPicker() throws Exception {
        FragmentActivity home = home("+237650344103");
        TestClient dee = TestClient.signedIn(StandInServer.shared(), "+237650344104", "Dee");
        say(dee, "hi");
        waitFor("Dee's chat", () -> ChatManager.getInstance().lastMessages.get(dee.user.id) != null);
        FragmentActivity root = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "a note"));
        waitFor("Dee in the picker", () -> shown(root, ShareSelectFragment.class) != null && pickerRow(screen(root), dee.user.id) != null);
        // Dee saves a new name, as the profile setup sends it.
        RegistrationRequest rename = new RegistrationRequest();
        rename.phone = "Deirdre";
        rename.firstName = "CM";
        rename.lastName = "+237650344104";
        dee.call(rename);
        waitFor("the new name on Dee's row", () -> drawnTitle(pickerRow(screen(root), dee.user.id)).contains("Deirdre"));
    }

    /** The row draws its title itself: the text it draws. */
    private static String drawnTitle(View row) {
        try {
            Field title = CheckableRowView.class.getDeclaredField("titleLayout");
            title.setAccessible(true);
            return String.valueOf(((Layout) title.get(row)).getText());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void say(TestClient from, String text) {
        ProfilePacket message = new ProfilePacket();
        message.name = text;
        message.details = MessageSender.peerOf(AppPreferences.getInstance().getCurrentUser().id, 0);
        message.sequence = Utils.random.nextLong();
        from.call(message);
    }
}
