package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static start.Launch.click;
import static start.Launch.home;
import static start.Launch.open;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import chat.ConversationFragment;
import standin.server.AppOnServer;
import standin.server.StandInServer;
import stickers.StickerDetailsFragment;

/** Links to a sticker set and to a user, opened from outside the program. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerLinkTest {

    private static FragmentActivity openLink(String link) {
        FragmentActivity root = open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        waitFor("the set", () -> shown(root, StickerDetailsFragment.class) != null && ScreenDump.find(screen(root), "Dogs") != null);
        return root;
    }

    @Test
    public void linkToAStickerSetShowsItAndInstallsIt() throws Exception {
        home("+237650000401");
        StandInServer server = StandInServer.shared();
        int me = server.findUser("+237650000401").id;

        FragmentActivity root = openLink("https://chatapp.example/stickers/dogs");
        ScreenDump.show("sticker-set", screen(root));
        assertNotNull(ScreenDump.find(screen(root), root.getString(R.string._d_stickers, 3)));
        click(root, root.getString(R.string.install));
        waitFor("the set installed", () -> server.stickers.installed(me).equals(List.of(9002L)));
        waitFor("the uninstall button", () -> ScreenDump.find(screen(root), root.getString(R.string.uninstall)) != null);
    }

    @Test
    public void appLinkToAStickerSetShowsIt() throws Exception {
        home("+237650000402");
        openLink("od:show_stickers?short_name=dogs");
    }

    @Test
    public void appLinkToAUserOpensTheirChat() throws Exception {
        home("+237650000403");
        int bob = AppOnServer.otherUser("+237650000404", "Bob");
        StandInServer.shared().findUser("+237650000404").username = "bob";

        FragmentActivity root = open(new Intent(Intent.ACTION_VIEW, Uri.parse("od:chat_user?username=bob")));
        waitFor("the chat", () -> shown(root, ConversationFragment.class) != null);
        assertEquals(bob, shown(root, ConversationFragment.class).getArguments().getInt("recipient_id"));
    }
}
