package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static start.Launch.home;
import static start.Launch.idle;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.content.pm.ShortcutManager;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.widget.HeaderRowView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.chat.detail.ChatDetailFragment;
import app.session.MessageSender;
import app.ui.ConversationItemView;
import chat.ConversationFragment;
import protocol.ProfilePacket;
import standin.server.StandInServer;
import standin.server.TestClient;

/** The conversation screen's header, links, media, mentions, contact cards, message info and search. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationMoreTest {

    /** Bob writes to the signed-in user, whose chat list then opens Bob's chat. */
    private static ConversationFragment chatWith(FragmentActivity root, TestClient bob, String text) throws Exception {
        ProfilePacket hello = new ProfilePacket();
        hello.name = text;
        hello.details = MessageSender.peerOf(app.settings.AppPreferences.getInstance().getCurrentUser().id, 0);
        bob.call(hello);
        waitFor("Bob's chat in the list", () -> row(screen(root), bob.user.id) != null);
        tap(root, row(screen(root), bob.user.id));
        waitFor("the chat", () -> shown(root, ConversationFragment.class) != null);
        return shown(root, ConversationFragment.class);
    }

    @Test
    public void headerNamesTheOtherUserAndTheShortcut() throws Exception {
        FragmentActivity root = home("+237650022001");
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650022002", "Bob");
        ConversationFragment chat = chatWith(root, bob, "hello");
        HeaderRowView header = find(chat.getView(), HeaderRowView.class);
        ScreenDump.show("chat-header", screen(root));
        assertEquals("Bob", header.getTitle());

        menu(chat, R.string.add_to_home_screen);
        ShortcutManager shortcuts = root.getSystemService(ShortcutManager.class);
        assertEquals("Bob", String.valueOf(shortcuts.getPinnedShortcuts().get(0).getShortLabel()));
        bob.close();
    }

    @Test
    public void headerAndDetailsOpenTheChatsDetails() throws Exception {
        FragmentActivity root = home("+237650022003");
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650022004", "Bob");
        ConversationFragment chat = chatWith(root, bob, "hello");
        find(chat.getView(), HeaderRowView.class).performClick();
        waitFor("the chat's details", () -> shown(root, ChatDetailFragment.class) != null);
        assertEquals(bob.user.id, shown(root, ChatDetailFragment.class).getArguments().getInt("recipient_id"));

        root.onBackPressed();
        waitFor("the chat again", () -> shown(root, ChatDetailFragment.class) == null && shown(root, ConversationFragment.class) != null);
        menu(shown(root, ConversationFragment.class), R.string.details);
        waitFor("the chat's details", () -> shown(root, ChatDetailFragment.class) != null);
        bob.close();
    }

    /** Runs the chat's toolbar menu item with this title, as a tap on its row does. */
    private static void menu(ConversationFragment chat, int title) {
        Menu menu = find(chat.requireActivity().getWindow().getDecorView(), Toolbar.class).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (chat.getString(title).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + chat.getString(title));
    }

    private static View row(View view, long dialogId) {
        if (view instanceof ConversationItemView && ((ConversationItemView) view).getDialogId() == dialogId) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = row(((ViewGroup) view).getChildAt(i), dialogId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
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
}
