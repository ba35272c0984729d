package start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static start.Launch.home;
import static start.Launch.idle;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.widget.HeaderRowView;
import com.cyvevo.ondjoss.widget.InputPanel;
import com.cyvevo.ondjoss.widget.StatusIconDrawable;

import java.lang.reflect.Field;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.chat.detail.ChatDetailFragment;
import app.session.ChatManager;
import app.settings.AppPreferences;
import app.ui.ConversationItemView;
import app.ui.MessageView;
import chat.ConversationFragment;
import api.GroupRequest;
import auth.requests.RegistrationRequest;
import messages.OutgoingMessage;
import messages.ReadHistory;
import peers.ChatPeer;
import peers.ContactKey;
import protocol.ProfilePacket;
import standin.server.StandInServer;
import standin.server.TestClient;
import z9.SetAdminRequest;

/** What the server pushes reaches the screens of the other users. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushesTest {

    private static ContactKey contact(int userId) {
        ContactKey key = new ContactKey();
        key.userId = userId;
        return key;
    }

    private static void say(TestClient from, int to, String text, long randomId) {
        ProfilePacket request = new ProfilePacket();
        request.name = text;
        request.details = contact(to);
        request.sequence = randomId;
        from.call(request);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type, Predicate<T> test) {
        if (type.isInstance(view) && test.test((T) view)) {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void tap(FragmentActivity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View decor = screen(activity);
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Home's chat list, then a tap on the other user's row opens the conversation. */
    private static ConversationFragment openChat(FragmentActivity root, long dialogId) {
        root.findViewById(R.id.navigation_discusses).performClick();
        waitFor("the chat's row", () -> find(screen(root), ConversationItemView.class, row -> row.getData().getDialogId() == dialogId) != null);
        tap(root, find(screen(root), ConversationItemView.class, row -> row.getData().getDialogId() == dialogId));
        waitFor("the conversation", () -> shown(root, ConversationFragment.class) != null);
        return shown(root, ConversationFragment.class);
    }

    /** Drawn as the screen draws it, the row's ticks tell whether the message is still unseen. */
    private static boolean unseen(MessageView view) {
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
        try {
            Field status = MessageView.class.getDeclaredField("statusDrawable");
            status.setAccessible(true);
            return ((StatusIconDrawable) status.get(view)).isUnseen();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void readByTheOtherTurnsReadOnTheSendersScreen() throws Exception {
        FragmentActivity root = home("+237650030001");
        int me = AppPreferences.getInstance().getCurrentUserVersion();
        try (TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650030002", "Bob")) {
            say(bob, me, "Hi", 1);
            waitFor("Bob's message", () -> ChatManager.getInstance().lastMessages.get(bob.user.id) != null);
            openChat(root, bob.user.id);
            InputPanel input = find(screen(root), InputPanel.class, panel -> true);
            input.editText.setText("Hello Bob");
            input.sendButton.performClick();
            waitFor("the message sent", () -> find(screen(root), MessageView.class,
                    row -> "Hello Bob".equals(row.getMessage().message.text) && row.getMessage().getId() > 0) != null);
            MessageView sent = find(screen(root), MessageView.class, row -> "Hello Bob".equals(row.getMessage().message.text));
            assertNotNull(sent);
            waitFor("sent, not read yet", () -> unseen(sent));

            ReadHistory read = new ReadHistory();
            read.peer = contact(me);
            read.maxId = sent.getMessage().getId();
            bob.call(read);
            waitFor("read on the screen", () -> !unseen(sent));
            assertFalse(sent.getMessage().isUnread());
        }
    }

    @Test
    public void headerShowsTheOtherOnlineThenLastSeen() throws Exception {
        FragmentActivity root = home("+237650030003");
        int me = AppPreferences.getInstance().getCurrentUserVersion();
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650030004", "Bob");
        say(bob, me, "Hi", 1);
        waitFor("Bob's message", () -> ChatManager.getInstance().lastMessages.get(bob.user.id) != null);
        openChat(root, bob.user.id);
        waitFor("Bob online in the header", () -> ScreenDump.find(screen(root), root.getString(R.string.online)) != null);

        bob.close();
        waitFor("Bob last seen just now", () -> ScreenDump.find(screen(root), root.getString(R.string.mif_now)) != null);
        assertNull(ScreenDump.find(screen(root), root.getString(R.string.online)));
    }

    @Test
    public void newNameReachesTheHeaderAndTheChatList() throws Exception {
        FragmentActivity root = home("+237650030005");
        int me = AppPreferences.getInstance().getCurrentUserVersion();
        try (TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650030006", "Bob")) {
            say(bob, me, "Hi", 1);
            waitFor("Bob's message", () -> ChatManager.getInstance().lastMessages.get(bob.user.id) != null);
            openChat(root, bob.user.id);

            // Bob saves a new name, as the profile setup sends it.
            RegistrationRequest rename = new RegistrationRequest();
            rename.phone = "Robert";
            rename.firstName = "CM";
            rename.lastName = "+237650030006";
            bob.call(rename);
            waitFor("the new name in the header", () -> ScreenDump.find(screen(root), "Robert") != null);

            root.getOnBackPressedDispatcher().onBackPressed();
            idle();
            waitFor("the new name in the chat list", () -> find(screen(root), ConversationItemView.class,
                    row -> row.getData().getDialogId() == bob.user.id && row.getTitle().endsWith("Robert")) != null);
        }
    }

    @Test
    public void renamedGroupIsSeenByItsMembers() throws Exception {
        FragmentActivity root = home("+237650030007");
        int me = AppPreferences.getInstance().getCurrentUserVersion();
        try (TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650030008", "Bob")) {
            OutgoingMessage create = new OutgoingMessage();
            create.text = "Family";
            create.entityIds.add(me);
            create.randomId = 5;
            long chatId = bob.call(create).entities.get(0).id;
            ChatPeer group = new ChatPeer();
            group.chatId = chatId;
            ProfilePacket hello = new ProfilePacket();
            hello.name = "Dinner at eight";
            hello.details = group;
            hello.sequence = 6;
            bob.call(hello);
            waitFor("the group's message", () -> ChatManager.getInstance().lastMessages.get(-chatId) != null);
            openChat(root, -chatId);
            // The chat's page is listed (and its copy of the group put) before Bob renames.
            waitFor("the group's page", () -> find(screen(root), MessageView.class, row -> "Dinner at eight".equals(row.getMessage().message.text)) != null);

            GroupRequest rename = new GroupRequest();
            rename.chatId = chatId;
            rename.flags = 1 | 2 | 4 | 8;
            rename.name = "Family night";
            bob.call(rename);
            waitFor("the new name in the header", () -> ScreenDump.find(screen(root), "Family night") != null);
            rename.flags = 0;
            bob.call(rename);
            String notice = root.getString(R.string.writing_messages_is_not_allowed_in_this_group);
            waitFor("the members' writing taken away", () -> ScreenDump.find(screen(root), notice) != null);

            // Made an admin: the member's group details offer to add members.
            SetAdminRequest promote = new SetAdminRequest();
            promote.chatId = chatId;
            promote.userId = me;
            promote.role = Integer.MAX_VALUE;
            bob.call(promote);
            waitFor("the new rights", () -> ChatManager.getInstance().getChat(chatId).isAdmin());
            waitFor("an admin writes again", () -> ScreenDump.find(screen(root), notice) == null);
            find(screen(root), HeaderRowView.class, header -> true).performClick();
            waitFor("the group's details", () -> shown(root, ChatDetailFragment.class) != null);
            Menu menu = find(shown(root, ChatDetailFragment.class).requireView(), Toolbar.class, bar -> true).getMenu();
            assertTrue(IntStream.range(0, menu.size()).anyMatch(i -> menu.getItem(i).isVisible()
                    && root.getString(R.string.add_members).contentEquals(menu.getItem(i).getTitle())));

            root.getOnBackPressedDispatcher().onBackPressed();
            idle();
            root.getOnBackPressedDispatcher().onBackPressed();
            idle();
            waitFor("the new name in the chat list", () -> find(screen(root), ConversationItemView.class,
                    row -> row.getData().getDialogId() == -chatId && "Family night".equals(row.getTitle())) != null);
        }
    }
}
