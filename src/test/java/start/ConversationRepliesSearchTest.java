package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.all;
import static start.Launch.find;
import static start.Launch.home;
import static start.Launch.idle;
import static start.Launch.open;
import static start.Launch.pickerRow;
import static start.Launch.row;
import static start.Launch.run;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ttv.TapTargetView;
import com.cyvevo.ondjoss.widget.InputPanel;
import com.cyvevo.ondjoss.widget.QuotedView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.chat.MediaViewer;
import app.session.ChatManager;
import app.session.MessageSender;
import app.stories.ShareSelectFragment;
import app.ui.MessageView;
import app.util.Utils;
import app.wire2.SignedEntry;
import chat.ConversationFragment;
import messages.GetMessageHistoryV2;
import net.tl.FileLocation;
import protocol.ContactSyncPacket;
import protocol.IdVector;
import protocol.ProfilePacket;
import standin.server.AppOnServer;
import standin.server.StandInServer;
import standin.server.TestClient;

/** The conversation's reply, deletions seen at once, search beyond the loaded page and text shared into it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationRepliesSearchTest {

    @Test
    public void replyThenPlainText() throws Exception {
        FragmentActivity root = home("+237650500001");
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650500002", "Bob");
        long asked = say(bob, "lunch?");
        openChat(root, bob);
        ConversationTest.hold(root, bubble(root, "lunch?"));
        ConversationTest.action(root, R.drawable.ic_reply_black_24dp);
        // The strip names the quoted message's sender.
        QuotedView strip = find(screen(root), QuotedView.class, true);
        assertNotNull(find(strip, v -> v instanceof TextView && String.valueOf(((TextView) v).getText()).matches("~?Bob")));
        send(root, "yes");
        assertEquals(asked, bob.nextUpdate(SignedEntry.class).chat.replyToMessageId);
        assertNull("the reply strip gone", find(screen(root), QuotedView.class, true));
        send(root, "see you");
        protocol.Message plain = bob.nextUpdate(SignedEntry.class).chat;
        assertEquals("see you", plain.text);
        assertEquals(0, plain.replyToMessageId);
    }

    @Test
    public void deletedMessagesLeaveTheOpenChat() throws Exception {
        FragmentActivity root = home("+237650500003");
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650500004", "Bob");
        long oops = say(bob, "oops");
        photo(bob, 500004);
        openChat(root, bob);
        // Bob deletes his text for everyone.
        IdVector delete = new IdVector();
        delete.ids = new ArrayList<>(List.of(oops));
        delete.peer = MessageSender.peerOf(ada(), 0);
        delete.enabled = true;
        bob.call(delete);
        waitFor("oops gone", () -> bubbleOrNull(root, "oops") == null);
        // Ada deletes her own text for everyone from her other phone.
        send(root, "mine");
        delete.ids = new ArrayList<>(List.of(bob.nextUpdate(SignedEntry.class).chat.id));
        delete.peer = MessageSender.peerOf(bob.user.id, 0);
        TestClient.signedIn(StandInServer.shared(), phone(), "Ada").call(delete);
        waitFor("mine gone", () -> bubbleOrNull(root, "mine") == null);
        // Ada deletes the photo from the media viewer.
        MessageView photo = (MessageView) Launch.find(screen(root), v -> v instanceof MessageView && ((MessageView) v).getMessage().isPhoto());
        long photoId = photo.getMessage().getId();
        press(photo);
        waitFor("the viewer", () -> MediaViewer.getInstance().isAttached());
        run(viewerToolbar(root).getMenu(), root.getString(R.string.delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitFor("the photo's row gone", () -> Launch.find(screen(root), v -> v instanceof MessageView && ((MessageView) v).getMessage().getId() == photoId) == null);
        GetMessageHistoryV2 history = new GetMessageHistoryV2();
        history.peer = MessageSender.peerOf(bob.user.id, 0);
        history.limit = 10;
        for (protocol.Message message : AppOnServer.call(history).messages) {
            assertFalse(message.id == photoId || message.id == oops);
        }
    }

    @Test
    public void homeSearchOpensTheChatAtTheMessage() throws Exception {
        FragmentActivity root = home("+237650500007");
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650500008", "Bob");
        notes(bob, "a haystack");
        waitFor("Bob in the chat list", () -> row(screen(root), bob.user.id) != null);
        Toolbar toolbar = find(screen(root), Toolbar.class, true);
        MenuItem search = toolbar.getMenu().findItem(toolbar.getMenu().getItem(0).getItemId());
        search.expandActionView();
        idle();
        ((SearchView) search.getActionView()).setQuery("haystack", false);
        View[] result = new View[1];
        waitFor("the message found", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            result[0] = Launch.find(screen(root), v -> v.getClass().getSimpleName().equals("ResultRowView"));
            return result[0] != null;
        });
        Launch.tap(result[0]);
        waitFor("the chat", () -> shown(root, ConversationFragment.class) != null);
        waitFor("the haystack shown", () -> bubbleOrNull(root, "a haystack") != null);
        ScreenDump.show("home-search-opened", screen(root));
    }

    @Test
    public void sharedTextWaitsInTheComposeField() throws Exception {
        home("+237650500009");
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650500010", "Bob");
        say(bob, "hi");
        waitFor("Bob's chat", () -> ChatManager.getInstance().lastMessages.get(bob.user.id) != null);
        FragmentActivity root = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "a shared note"));
        waitFor("Bob in the picker", () -> shown(root, ShareSelectFragment.class) != null && pickerRow(screen(root), bob.user.id) != null);
        Launch.tap(root, pickerRow(screen(root), bob.user.id));
        // The send button carries the selection's counter.
        ((View) ScreenDump.find(screen(root), "1").getParent()).performClick();
        waitFor("the chat", () -> shown(root, ConversationFragment.class) != null);
        InputPanel panel = find(screen(root), InputPanel.class, true);
        assertEquals("a shared note", panel.editText.getText().toString());
        ScreenDump.show("shared-text", screen(root));
        panel.sendButton.performClick();
        idle();
        assertEquals("a shared note", bob.nextUpdate(SignedEntry.class).chat.text);
    }

    private static int ada() {
        return AppOnServer.server.findUser(phone()).id;
    }

    private static String phone() {
        return app.settings.AppPreferences.getInstance().getCurrentUser().e164Phone;
    }

    /** Bob's text to the signed-in user; its id. */
    private static long say(TestClient bob, String text) {
        ProfilePacket packet = new ProfilePacket();
        packet.name = text;
        packet.details = MessageSender.peerOf(AppOnServer.server.findUser(phone()).id, 0);
        packet.sequence = Utils.random.nextLong();
        return bob.call(packet).id;
    }

    /** This text, then a page of notes (the chat loads 50) that keeps it off the first page. */
    private static void notes(TestClient bob, String text) {
        say(bob, text);
        for (int i = 0; i < 55; i++) {
            say(bob, "note " + i);
        }
    }

    /** Bob's photo (its bytes need not be on the host: it is never opened). */
    private static void photo(TestClient bob, int fileId) {
        FileLocation media = new FileLocation();
        media.userId = fileId;
        media.mimeType = "image/png";
        media.size = 2048;
        ContactSyncPacket send = new ContactSyncPacket();
        send.info = MessageSender.peerOf(AppOnServer.server.findUser(phone()).id, 0);
        send.timestamp = fileId;
        send.title = "";
        send.signature = media;
        bob.call(send);
    }

    /** The chat list opens Bob's chat; the compose bar's first-time tip is tapped away. */
    private static void openChat(FragmentActivity root, TestClient bob) {
        waitFor("Bob in the chat list", () -> row(screen(root), bob.user.id) != null);
        Launch.tap(root, row(screen(root), bob.user.id));
        waitFor("the chat", () -> shown(root, ConversationFragment.class) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TapTargetView tip = find(screen(root), TapTargetView.class);
        if (tip != null) {
            Launch.tap(root, tip);
        }
    }

    /** Types the text and taps send. */
    private static void send(FragmentActivity root, String text) {
        InputPanel panel = find(screen(root), InputPanel.class, true);
        panel.editText.setText(text);
        panel.sendButton.performClick();
        idle();
    }

    private static MessageView bubbleOrNull(FragmentActivity root, String text) {
        for (MessageView view : all(screen(root), MessageView.class, new ArrayList<>())) {
            if (text.equals(view.getMessage().message.text)) {
                return view;
            }
        }
        return null;
    }

    private static MessageView bubble(FragmentActivity root, String text) {
        MessageView view = bubbleOrNull(root, text);
        assertNotNull("no bubble " + text, view);
        return view;
    }

    /** A tap on the row's middle. */
    private static void press(View row) {
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getWidth() / 2f, row.getHeight() / 2f, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, row.getWidth() / 2f, row.getHeight() / 2f, 0));
        idle();
    }

    /** The media viewer's toolbar, in the viewer's own window. */
    private static Toolbar viewerToolbar(FragmentActivity root) {
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(root.getWindowManager())).getViews()) {
            Toolbar toolbar = find(window, Toolbar.class, true);
            if (toolbar != null && window != screen(root)) {
                return toolbar;
            }
        }
        throw new AssertionError("no viewer toolbar");
    }
}
