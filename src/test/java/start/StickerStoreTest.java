package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.all;
import static start.Launch.find;
import static start.Launch.home;
import static start.Launch.idle;
import static start.Launch.row;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.tap;
import static start.Launch.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.emoji.EmojiPanel;
import com.cyvevo.ondjoss.components.ttv.TapTargetView;
import com.cyvevo.ondjoss.widget.CircleAvatarDrawable;
import com.cyvevo.ondjoss.widget.ComposeEditText;
import com.cyvevo.ondjoss.widget.InputPanel;
import com.cyvevo.ondjoss.widget.RoundedImageDrawable;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.protocol.NestedDataFactory;
import app.serialization.TextObject;
import app.session.MessageSender;
import app.settings.AppPreferences;
import app.ui.MessageView;
import app.ui.StickerView;
import app.util.MediaFiles;
import chat.ConversationFragment;
import messages.GetMessageHistoryV2;
import net.tl.MessageMedia;
import protocol.ContactSyncPacket;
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

    @Test
    public void emojiTouchedInThePanelIsSentToTheOtherUser() throws Exception {
        FragmentActivity root = home("+237650029003");
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650029004", "Bob");
        ConversationFragment chat = chatWith(root, bob);
        panelButton(root, chat, R.drawable.ic_mood_blue_grey_700_24dp).performClick();
        frames(root);
        GridView grid = null;
        for (GridView shown : all(find(screen(root), EmojiPanel.class, true), GridView.class, new ArrayList<>())) {
            if (shown.getChildCount() > 0 && shown.getGlobalVisibleRect(new Rect())) {
                grid = shown;
            }
        }
        assertNotNull("no emoji grid shown", grid);
        String emoji = String.valueOf(grid.getChildAt(0).getContentDescription());
        ScreenDump.show("emoji-panel", screen(root));
        tap(root, grid.getChildAt(0));
        frames(root);
        EditText input = find(chat.getView(), ComposeEditText.class, true);
        assertEquals(emoji, input.getText().toString());

        find(chat.getView(), InputPanel.class, true).sendButton.performClick();
        GetMessageHistoryV2 history = new GetMessageHistoryV2();
        history.peer = MessageSender.peerOf(AppPreferences.getInstance().getCurrentUser().id, 0);
        history.limit = 1;
        waitFor("the emoji at Bob's", () -> bob.call(history).messages.stream().anyMatch(m -> emoji.equals(m.text.trim())));
        bob.close();
    }

    @Test
    public void stickerFromThePanelReachesTheOtherUser() throws Exception {
        FragmentActivity root = home("+237650029005");
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650029006", "Bob");
        ConversationFragment chat = chatWith(root, bob);
        // Faces, a set no other test installs: the program's list of sets outlives each test's user.
        panelButton(root, chat, R.drawable.round_add_circle_outline_black_24).performClick();
        waitFor("the store's sets", () -> shown(root, StickerStoreFragment.class) != null && setRow(root, "Faces") != null);
        ScreenDump.find(setRow(root, "Faces"), root.getString(R.string.install)).performClick();
        waitFor("the set installed", () -> rowHas(root, "Faces", R.string.uninstall));
        root.onBackPressed();
        waitFor("the set's stickers", () -> !all(find(screen(root), EmojiPanel.class, true), StickerView.class, new ArrayList<>()).isEmpty());
        frames(root);
        ScreenDump.show("sticker-panel", screen(root));
        StickerView sticker = all(find(screen(root), EmojiPanel.class, true), StickerView.class, new ArrayList<>()).get(0);
        assertEquals(900300, sticker.getSticker().id);
        // The cell shows the sticker's picture, fetched from the media host as other media are.
        waitFor("the sticker's picture in the panel", () -> ((ImageView) sticker.getChildAt(0)).getDrawable() != null);
        tap(root, sticker);
        frames(root);

        GetMessageHistoryV2 history = new GetMessageHistoryV2();
        history.peer = MessageSender.peerOf(AppPreferences.getInstance().getCurrentUser().id, 0);
        history.limit = 1;
        waitFor("the sticker at Bob's", () -> bob.call(history).messages.stream()
                .anyMatch(m -> m.media instanceof MessageMedia && ((MessageMedia) m.media).id == 900300));
        waitFor("the sticker in the chat", () -> all(chat.getView(), MessageView.class, new ArrayList<>()).stream()
                .anyMatch(m -> m.getMessage().message.media instanceof MessageMedia));
        frames(root);
        ScreenDump.show("sticker-sent", screen(root));
        // The sticker is drawn as a sticker, with no bubble; a PDF that Bob sends next, as its file card.
        MessageView sent = all(chat.getView(), MessageView.class, new ArrayList<>()).stream()
                .filter(m -> m.getMessage().isFileSticker()).findFirst().get();
        assertEquals(List.of(true, false, false), List.of(drawn(sent, "isSticker"), drawn(sent, "hasPhoto"), drawn(sent, "drawsBubble")));
        waitFor("the sent sticker's picture", () -> picture(sent) != null);
        // The panel saved the sticker on the phone: under the server's id the row finds it and draws no download button.
        waitFor("the server's id", () -> sent.getMessage().getId() > 0);
        frames(root);
        long fetches = fetched("faces_0.png");
        assertTrue(sent.getMessage().hasMediaFile());
        assertFalse(downloadButton(sent) || ((CircleAvatarDrawable) drawn(sent, "progressButton")).isShowIcon());
        // Nor once the chat is opened again from the chat list (back closes the panel, then the chat); a tap there
        // fetches nothing again.
        root.onBackPressed();
        frames(root);
        root.onBackPressed();
        waitFor("the chat list", () -> shown(root, ConversationFragment.class) == null && row(screen(root), bob.user.id) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(root, row(screen(root), bob.user.id));
        waitFor("the sent sticker in the chat again", () -> shown(root, ConversationFragment.class) != null
                && stickerRow(shown(root, ConversationFragment.class), 900300, true) != null);
        frames(root);
        ScreenDump.show("sticker-reopened", screen(root));
        ConversationFragment again = shown(root, ConversationFragment.class);
        assertFalse(downloadButton(stickerRow(again, 900300, true)));
        tapButton(stickerRow(again, 900300, true));
        frames(root);
        assertEquals(fetches, fetched("faces_0.png"));
        MessageMedia pdf = new MessageMedia();
        pdf.mimeType = "application/pdf";
        pdf.fileName = "report.pdf";
        ContactSyncPacket send = new ContactSyncPacket();
        send.info = MessageSender.peerOf(AppPreferences.getInstance().getCurrentUser().id, 0);
        send.timestamp = 29007;
        send.title = "";
        send.signature = pdf;
        bob.call(send);
        waitFor("the document in the chat", () -> fileRow(again, "report.pdf") != null);
        frames(root);
        ScreenDump.show("document-received", screen(root));
        MessageView document = fileRow(again, "report.pdf");
        assertEquals(List.of(false, true, true), List.of(drawn(document, "isSticker"), drawn(document, "hasTitle"), drawn(document, "drawsBubble")));

        // Bob sends a Dogs sticker, not on the device: its row's download button saves the picture, which the row draws.
        NestedDataFactory dogs = new NestedDataFactory();
        dogs.payload = new TextObject();
        dogs.payload.text = "dogs";
        send.timestamp = 29008;
        send.signature = bob.call(dogs).items.get(1);
        bob.call(send);
        waitFor("the received sticker", () -> all(again.getView(), MessageView.class, new ArrayList<>()).stream()
                .anyMatch(m -> m.getMessage().isFileSticker() && !m.getMessage().isSentByMe()));
        frames(root);
        MessageView received = all(again.getView(), MessageView.class, new ArrayList<>()).stream()
                .filter(m -> m.getMessage().isFileSticker() && !m.getMessage().isSentByMe()).findFirst().get();
        tapButton(received);
        waitFor("the sticker saved", () -> MediaFiles.getFileForMessage(received.getMessage().message).exists());
        waitFor("the received sticker's picture", () -> picture(received) != null);
        frames(root);
        ScreenDump.show("sticker-received", screen(root));

        // A Faces sticker from Bob is on the phone already: its row draws no download button either, and fetches nothing.
        dogs.payload.text = "faces";
        send.timestamp = 29009;
        send.signature = bob.call(dogs).items.get(0);
        bob.call(send);
        waitFor("the received Faces sticker", () -> stickerRow(again, 900300, false) != null);
        frames(root);
        assertFalse(downloadButton(stickerRow(again, 900300, false)));
        assertEquals(fetches, fetched("faces_0.png"));
        bob.close();
    }

    /** The chat's row of this sticker, the user's own or received. */
    private static MessageView stickerRow(ConversationFragment chat, long id, boolean mine) {
        return all(chat.getView(), MessageView.class, new ArrayList<>()).stream().filter(m -> m.getMessage().isFileSticker()
                && m.getMessage().isSentByMe() == mine && ((MessageMedia) m.getMessage().message.media).id == id).findFirst().orElse(null);
    }

    /** Whether the row draws the download button over its picture. */
    private static boolean downloadButton(MessageView row) throws Exception {
        return ((CircleAvatarDrawable) drawn(row, "progressButton")).getImage() == drawn(row, "downloadIcon");
    }

    /** A finger's tap on the row's round button, where the row places it. */
    static void tapButton(MessageView row) throws Exception {
        CircleAvatarDrawable button = (CircleAvatarDrawable) drawn(row, "progressButton");
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, button.getLeft() + 4, button.getTop() + 4, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, button.getLeft() + 4, button.getTop() + 4, 0));
    }

    /** How often the media host served a file of this name. */
    private static long fetched(String name) throws Exception {
        return StandInServer.shared().getLog().stream().filter(line -> line.endsWith("/" + name + " served")).count();
    }

    /** The chat's row of the file with this name. */
    private static MessageView fileRow(ConversationFragment chat, String fileName) {
        return all(chat.getView(), MessageView.class, new ArrayList<>()).stream()
                .filter(m -> m.getMessage().message.media != null && fileName.equals(m.getMessage().message.media.fileName)).findFirst().orElse(null);
    }

    /** How the row is drawn (the message view keeps that to itself). */
    private static Object drawn(MessageView view, String name) throws Exception {
        Field field = MessageView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(view);
    }

    /** The picture a sticker row draws, once loaded. */
    private static Bitmap picture(MessageView row) {
        try {
            return ((RoundedImageDrawable) drawn(row, "photoDrawable")).getBitmap();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Bob writes to the signed-in user, whose chat list opens Bob's chat; its emoji button opens the panel. */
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
        find(chat.getView(), InputPanel.class, true).emojiButton.performClick();
        waitFor("the emoji panel", () -> find(screen(root), EmojiPanel.class, true) != null);
        // First-run tips: a tap beside one closes it. Closing the stickers tip shows the stickers
        // and the store's tip, whose closing opens the store.
        waitFor("the store through the tips", () -> {
            int tips = tips(root);
            if (tips > 0) {
                touch(root, screen(root).getWidth() / 2f, 4);
            }
            return tips == 0 && shown(root, StickerStoreFragment.class) != null;
        });
        root.onBackPressed();
        waitFor("the chat again", () -> shown(root, StickerStoreFragment.class) == null && shown(root, ConversationFragment.class) != null);
        frames(root);
        return chat;
    }

    /** Selects the store's tab; the pages slide as the screen draws its frames. */
    private static void tab(FragmentActivity root, int title) {
        ((View) ScreenDump.find(screen(root), root.getString(title)).getParent()).performClick();
        frames(root);
    }

    /** A second of the screen's frames, laid out and drawn (the system's part). */
    private static void frames(FragmentActivity root) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen(root).getWidth(), screen(root).getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            screen(root).draw(canvas);
        }
    }

    /** The panel's bar button that shows this icon. */
    private static View panelButton(FragmentActivity root, ConversationFragment chat, int icon) {
        for (ImageButton button : all(find(screen(root), EmojiPanel.class, true), ImageButton.class, new ArrayList<>())) {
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

    private static int tips(FragmentActivity root) {
        frames(root);
        return all(screen(root), TapTargetView.class, new ArrayList<>()).size();
    }

    /** A finger's tap at this point of the window, dispatched to it as the system does. */
    private static void touch(FragmentActivity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        View decor = screen(activity);
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
