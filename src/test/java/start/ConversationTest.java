package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static start.Launch.home;
import static start.Launch.idle;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.widget.InputPanel;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.session.MessageSender;
import app.ui.ConversationItemView;
import app.ui.MessageView;
import app.util.Utils;
import app.wire2.SignedEntry;
import chat.ConversationFragment;
import messages.GetMessageHistoryV2;
import protocol.ProfilePacket;
import standin.server.AppOnServer;
import standin.server.StandInServer;
import standin.server.TestClient;

/** The conversation screen's jobs from the launcher: the compose bar, back and the selection actions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConversationTest {

    @Test
    public void a1_typedTextsReachTheOtherUser() throws Exception {
        Chat chat = open("+237650020001", "+237650020002");
        send(chat, "first");
        send(chat, "second");
        assertEquals("first", chat.bob.nextUpdate(SignedEntry.class).chat.text);
        assertEquals("second", chat.bob.nextUpdate(SignedEntry.class).chat.text);
        ScreenDump.show("chat-sent", screen(chat.root));
        assertEquals(List.of("second", "first", "hello Ada"), bubbles(chat));
        assertEquals(List.of("second", "first", "hello Ada"), history(chat));
    }

    /** Types the text and taps send. */
    private static void send(Chat chat, String text) {
        InputPanel panel = find(screen(chat.root), InputPanel.class);
        panel.editText.setText(text);
        panel.sendButton.performClick();
        idle();
    }

    /** The texts the server holds for Bob's side of the dialog, newest first. */
    private static List<String> history(Chat chat) {
        GetMessageHistoryV2 request = new GetMessageHistoryV2();
        request.peer = MessageSender.peerOf(AppOnServer.server.findUser(chat.phone).id, 0);
        request.limit = 10;
        List<String> texts = new ArrayList<>();
        for (protocol.Message message : chat.bob.call(request).messages) {
            texts.add(message.text);
        }
        return texts;
    }

    /** Home signed in, another user who wrote first, and their chat opened from the chat list. */
    private static Chat open(String phone, String otherPhone) throws Exception {
        AppOnServer.signIn(phone, "Ada");
        Chat chat = new Chat();
        chat.phone = phone;
        chat.bob = TestClient.signedIn(StandInServer.shared(), otherPhone, "Bob");
        ProfilePacket hello = new ProfilePacket();
        hello.name = "hello Ada";
        hello.details = MessageSender.peerOf(AppOnServer.server.findUser(phone).id, 0);
        hello.sequence = Utils.random.nextLong();
        chat.bob.call(hello);
        chat.root = home(phone);
        waitFor("Bob in the chat list", () -> row(screen(chat.root), "Bob") != null);
        ScreenDump.show("chats", screen(chat.root));
        tap(chat.root, row(screen(chat.root), "Bob"));
        waitFor("the chat", () -> shown(chat.root, ConversationFragment.class) != null);
        return chat;
    }

    private static final class Chat {
        FragmentActivity root;
        String phone;
        TestClient bob;
    }

    /** The lists take a touch, not a click. */
    private static void tap(FragmentActivity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        screen(activity).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen(activity).dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The texts of the bubbles on screen, newest first (the list is laid out from the bottom). */
    private static List<String> bubbles(Chat chat) {
        List<String> texts = new ArrayList<>();
        collect(screen(chat.root), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof MessageView && view.isShown()) {
            texts.add(((MessageView) view).getMessage().message.text);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View row(View view, String name) {
        if (view instanceof ConversationItemView && ((ConversationItemView) view).getTitle() != null
                && ((ConversationItemView) view).getTitle().contains(name)) {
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
