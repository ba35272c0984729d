package start;

import static org.robolectric.Shadows.shadowOf;
import static start.Launch.find;
import static start.Launch.home;
import static start.Launch.row;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.tap;
import static start.Launch.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.components.ttv.TapTargetView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.session.MessageSender;
import app.ui.MessageView;
import app.util.Utils;
import chat.ConversationFragment;
import protocol.ProfilePacket;
import standin.server.StandInServer;
import standin.server.TestClient;

/** A reply received: its row quotes the message it answers, even one older than the page shown. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RepliesTest {

    @Test
    public void receivedReplyShowsTheQuotedMessage() throws Exception {
        // Bob writes while Ada is signed in elsewhere: this phone holds none of the chat yet.
        String phone = "+237650370001";
        int ada = TestClient.signedIn(StandInServer.shared(), phone, "Ada").user.id;
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650370002", "Bob");
        long asked = send(bob, ada, "lunch?", 0);
        // A page of other messages (the chat loads 50) keeps the quoted one off the page shown.
        for (int i = 0; i < 50; i++) {
            send(bob, ada, "note " + i, 0);
        }
        send(bob, ada, "yes, at the usual place at noon", asked);

        FragmentActivity root = home(phone);
        waitFor("Bob in the chat list", () -> row(screen(root), bob.user.id) != null);
        tap(root, row(screen(root), bob.user.id));
        waitFor("the chat", () -> shown(root, ConversationFragment.class) != null);
        // The compose bar's first-time tip covers the screen until it is tapped away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        tap(root, find(screen(root), TapTargetView.class));
        waitFor("the reply's quote", () -> drawn(reply(root)).contains("lunch?"));
        ScreenDump.show("reply-quote", screen(root));
    }

    /** Bob's text to Ada as the program's sender writes it: flag 2 carries the replied message's id. */
    private static long send(TestClient bob, int to, String text, long replyTo) {
        ProfilePacket packet = new ProfilePacket();
        packet.name = text;
        packet.details = MessageSender.peerOf(to, 0);
        if (replyTo != 0) {
            packet.flags |= 2;
            packet.time = replyTo;
        }
        packet.sequence = Utils.random.nextLong();
        return bob.call(packet).id;
    }

    private static MessageView reply(FragmentActivity root) {
        for (MessageView view : Launch.all(screen(root), MessageView.class, new ArrayList<>())) {
            if ("yes, at the usual place at noon".equals(view.getMessage().message.text)) {
                return view;
            }
        }
        throw new AssertionError("no reply row");
    }

    /** The texts the row draws (the quote is drawn, not a child view). */
    private static List<String> drawn(MessageView view) {
        List<String> texts = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                texts.add(text.subSequence(start, end).toString());
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        };
        view.draw(canvas);
        return texts;
    }
}
