package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.find;
import static start.Launch.home;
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
import com.cyvevo.ondjoss.widget.InputPanel;
import com.cyvevo.ondjoss.widget.QuotedPagePreview;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import api.FeesRequest;
import app.session.MessageSender;
import app.ui.MessageView;
import app.util.Utils;
import app.wire2.SignedEntry;
import chat.ConversationFragment;
import messages.OutgoingMessage;
import net.tl.WebPage;
import protocol.ProfilePacket;
import standin.server.StandInServer;
import standin.server.TestClient;

/** A link of the program's web host typed in a chat: the compose bar previews it and the message carries the preview. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkPreviewTest {

    @Test
    public void typedInviteLinkIsPreviewedAndSentWithItsPage() throws Exception {
        String phone = "+237650450001";
        int ada = TestClient.signedIn(StandInServer.shared(), phone, "Ada").user.id;
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650450002", "Bob");
        ProfilePacket hello = new ProfilePacket();
        hello.name = "hello Ada";
        hello.details = MessageSender.peerOf(ada, 0);
        hello.sequence = Utils.random.nextLong();
        bob.call(hello);
        OutgoingMessage create = new OutgoingMessage();
        create.text = "Book club";
        create.randomId = 1;
        FeesRequest invite = new FeesRequest();
        invite.chatId = bob.call(create).entities.get(0).id;
        String link = "https://chatapp.example/group/" + bob.call(invite).inviteHash;
        // Bob's own client has the group's creation line.
        bob.nextUpdate(SignedEntry.class);

        FragmentActivity root = home(phone);
        waitFor("Bob in the chat list", () -> Launch.row(screen(root), bob.user.id) != null);
        tap(root, Launch.row(screen(root), bob.user.id));
        waitFor("the chat", () -> shown(root, ConversationFragment.class) != null);
        // The compose bar's first-time tip covers the screen until it is tapped away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        tap(root, find(screen(root), TapTargetView.class));
        InputPanel panel = find(screen(root), InputPanel.class);
        panel.editText.setText("join us " + link);
        waitFor("the link's preview", () -> find(screen(root), QuotedPagePreview.class) != null
                && ScreenDump.find(find(screen(root), QuotedPagePreview.class), "Book club") != null);
        ScreenDump.show("link-preview", screen(root));

        panel.sendButton.performClick();
        Launch.idle();
        SignedEntry received = bob.nextUpdate(SignedEntry.class);
        assertEquals("join us " + link, received.chat.text);
        assertEquals("Book club", ((WebPage) received.chat.media).pageTitle);
        waitFor("the bar without the preview", () -> find(screen(root), QuotedPagePreview.class) == null);
        // Her row draws the link in its colour and the page's card under it, as Bob's does.
        waitFor("the sent row with its card", () -> drawn(row(root, received.chat.text)).contains("Book club"));
        assertTrue(drawn(row(root, received.chat.text)).contains("/group"));
        bob.close();
    }

    private static MessageView row(FragmentActivity root, String text) {
        for (MessageView view : Launch.all(screen(root), MessageView.class, new ArrayList<>())) {
            if (text.equals(view.getMessage().message.text)) {
                return view;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The texts the row draws in a colour that shows (the card and the links are drawn, not child views). */
    private static String drawn(MessageView view) {
        StringBuilder texts = new StringBuilder();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                texts.append(paint.getAlpha() > 0 ? text.subSequence(start, end) : "").append('|');
            }

            @Override
            public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
                texts.append(paint.getAlpha() > 0 ? new String(text, index, count) : "").append('|');
            }

            @Override
            public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
                drawText(text, start, end, x, y, paint);
            }

            @Override
            public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl, Paint paint) {
                drawText(text, index, count, x, y, paint);
            }
        };
        view.draw(canvas);
        return texts.toString();
    }
}
