package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.editorSend;
import static start.Launch.launch;
import static start.Launch.open;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.tap;
import static start.Launch.waitFor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.main.MainFragment;
import app.session.MessageSender;
import app.settings.AppPreferences;
import app.stories.ShareSelectFragment;
import app.ui.CheckableRowView;
import app.util.Utils;
import messages.GetMessageHistoryV2;
import messages.MessageBatch;
import net.tl.FileLocation;
import protocol.ProfilePacket;
import standin.server.AppOnServer;

/** Several images shared into the program reach the chat picked for them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareMultipleTest {

    @Test
    public void sharedImagesReachThePickedChat() throws Exception {
        AppOnServer.signIn("+237650000401", "Ada");
        AppPreferences.getInstance().setRegistrationCompleted(true);
        int bob = AppOnServer.otherUser("+237650000402", "Bob");
        ProfilePacket hello = new ProfilePacket();
        hello.name = "hi";
        hello.details = MessageSender.peerOf(bob, 0);
        hello.sequence = Utils.random.nextLong();
        AppOnServer.call(hello);
        FragmentActivity home = launch();
        waitFor("home", () -> shown(home, MainFragment.class) != null);

        ArrayList<Uri> images = new ArrayList<>();
        Set<String> sent = new HashSet<>();
        for (int color : new int[]{Color.RED, Color.BLUE}) {
            File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), color + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
                image.eraseColor(color);
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            images.add(Uri.fromFile(png));
            sent.add(new String(Files.readAllBytes(png.toPath()), StandardCharsets.ISO_8859_1));
        }
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
        FragmentActivity root = open(share);
        waitFor("Bob in the chat picker", () -> shown(root, ShareSelectFragment.class) != null && row(screen(root), "Bob") != null);
        ScreenDump.show("share-images-picker", screen(root));
        tap(root, row(screen(root), "Bob"));
        // The send button carries the selection's counter.
        ((View) ScreenDump.find(screen(root), "1").getParent()).performClick();
        // The chat opens with the images in the media editor, a window of its own.
        waitFor("the media editor", () -> editorSend(root) != null);
        // Its opening runs on the main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ScreenDump.show("share-images-editor", editorSend(root).getRootView());
        editorSend(root).performClick();
        waitFor("both images sent", () -> AppOnServer.server.getLog().stream().filter(line -> line.matches("message \\d+ from \\d+ to user " + bob)).count() == 3);

        GetMessageHistoryV2 history = new GetMessageHistoryV2();
        history.peer = MessageSender.peerOf(bob, 0);
        history.limit = 2;
        Set<String> held = new HashSet<>();
        for (protocol.Message message : AppOnServer.<MessageBatch>call(history).messages) {
            assertTrue(message.media instanceof FileLocation);
            held.add(new String(AppOnServer.server.uploadedFile(message.media.userId), StandardCharsets.ISO_8859_1));
        }
        assertEquals(sent, held);
    }

    /** The picker draws its rows itself: the row whose chat has this name. */
    private static View row(View view, String name) {
        if (view instanceof CheckableRowView && ((CheckableRowView) view).getOptData().isPresent()
                && ((CheckableRowView) view).getData().getTitle().contains(name)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = row(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
