package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.home;
import static start.Launch.idle;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.emoji.EmojiPanel;
import com.cyvevo.ondjoss.widget.ComposeEditText;
import com.cyvevo.ondjoss.widget.InputPanel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.session.MessageSender;
import app.settings.AppPreferences;
import app.ui.ConversationItemView;
import chat.ConversationFragment;
import messages.GetMessageHistoryV2;
import protocol.ProfilePacket;
import standin.server.StandInServer;
import standin.server.TestClient;
import sticker.StickerSetListFragment.StickerSetItemView;
import sticker.StickerStoreFragment;

/** The emoji and sticker panel of a chat and the sticker store it opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerStoreTest {

    @Test
    public void storeListsFollowInstallAndRemove() throws Exception {
        FragmentActivity root = home("+237650029001");
        StandInServer server = StandInServer.shared();
        int me = server.findUser("+237650029001").id;
        TestClient bob = TestClient.signedIn(server, "+237650029002", "Bob");
        ConversationFragment chat = chatWith(root, bob);
        panelButton(root, chat, R.drawable.ic_sticker_normal).performClick();
        idle();
        panelButton(root, chat, R.drawable.round_add_circle_outline_black_24).performClick();
        waitFor("the store's sets", () -> shown(root, StickerStoreFragment.class) != null && setRow(root, "Dogs") != null);
        ScreenDump.show("sticker-store", screen(root));

        ScreenDump.find(setRow(root, "Dogs"), root.getString(R.string.install)).performClick();
        waitFor("the set installed", () -> server.stickers.installed(me).equals(List.of(9002L)));
        waitFor("its uninstall button", () -> rowHas(root, "Dogs", R.string.uninstall) && !rowHas(root, "Dogs", R.string.install));

        tab(root, R.string.my_stickers);
        waitFor("the set in my stickers", () -> setRow(root, "Dogs") != null);
        ScreenDump.show("my-stickers", screen(root));
        StickerSetItemView mine = (StickerSetItemView) setRow(root, "Dogs");
        assertTrue(mine.removeButton.isShown());
        mine.removeButton.performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        ScreenDump.find(confirm.getWindow().getDecorView(), root.getString(R.string.remove)).performClick();
        waitFor("the set removed", () -> server.stickers.installed(me).isEmpty());
        waitFor("the set gone from my stickers", () -> setRow(root, "Dogs") == null);
        tab(root, R.string.all_stickers);
        waitFor("its install button again", () -> rowHas(root, "Dogs", R.string.install) && !rowHas(root, "Dogs", R.string.uninstall));
        // Back on a tab, its list follows changes again.
        ScreenDump.find(setRow(root, "Cats"), root.getString(R.string.install)).performClick();
        waitFor("the other set's uninstall button", () -> rowHas(root, "Cats", R.string.uninstall));
        bob.close();
    }

    /** Bob writes to the signed-in user, whose chat list then opens Bob's chat. */
    private static ConversationFragment chatWith(FragmentActivity root, TestClient bob) {
        ProfilePacket message = new ProfilePacket();
        message.name = "hello";
        message.details = MessageSender.peerOf(AppPreferences.getInstance().getCurrentUser().id, 0);
        message.sequence = 29;
        bob.call(message);
        waitFor("the chat in the list", () -> row(screen(root), bob.user.id) != null);
        tap(root, row(screen(root), bob.user.id));
        waitFor("the chat", () -> shown(root, ConversationFragment.class) != null);
        ConversationFragment chat = shown(root, ConversationFragment.class);
        find(chat.getView(), InputPanel.class).emojiButton.performClick();
        waitFor("the emoji panel", () -> find(screen(root), EmojiPanel.class) != null);
        return chat;
    }

    /** Selects the store's tab; the pages slide as the screen draws its frames (the system's part). */
    private static void tab(FragmentActivity root, int title) {
        ((View) ScreenDump.find(screen(root), root.getString(title)).getParent()).performClick();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen(root).getWidth(), screen(root).getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            screen(root).draw(canvas);
        }
    }

    /** The panel's bar button that shows this icon. */
    private static View panelButton(FragmentActivity root, ConversationFragment chat, int icon) {
        for (ImageButton button : all(find(screen(root), EmojiPanel.class), ImageButton.class, new ArrayList<>())) {
            if (button.getDrawable() != null && shadowOf(button.getDrawable()).getCreatedFromResId() == icon) {
                return button;
            }
        }
        throw new AssertionError("no such button in the panel");
    }

    /** The store row of the set with this name on the tab shown. */
    private static View setRow(FragmentActivity root, String name) {
        for (StickerSetItemView row : all(screen(root), StickerSetItemView.class, new ArrayList<>())) {
            if (row.getSet() != null && name.equals(row.getSet().host) && row.getGlobalVisibleRect(new Rect())) {
                return row;
            }
        }
        return null;
    }

    private static boolean rowHas(FragmentActivity root, String name, int button) {
        View row = setRow(root, name);
        return row != null && ScreenDump.find(row, root.getString(button)) != null;
    }

    private static <T extends View> List<T> all(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view) && view.isShown()) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        List<T> found = all(view, type, new ArrayList<>());
        return found.isEmpty() ? null : found.get(0);
    }

    private static View row(View view, long dialogId) {
        for (ConversationItemView row : all(view, ConversationItemView.class, new ArrayList<>())) {
            if (row.getDialogId() == dialogId) {
                return row;
            }
        }
        return null;
    }

    /** A finger's tap at the view's centre, dispatched to the window as the system does. */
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
