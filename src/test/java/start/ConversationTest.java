package start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.find;
import static start.Launch.home;
import static start.Launch.idle;
import static start.Launch.pickerRow;
import static start.Launch.row;
import static start.Launch.run;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.emoji.EmojiPanel;
import com.cyvevo.ondjoss.components.ttv.TapTargetView;
import com.cyvevo.ondjoss.widget.HeaderRowView;
import com.cyvevo.ondjoss.widget.InputPanel;
import com.cyvevo.ondjoss.widget.MenuBarView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.favorites.FavoritesFragment;
import app.main.MainFragment;
import app.session.ChatManager;
import app.session.MessageSender;
import app.storage2.KeyedDataEntry;
import app.stories.ShareSelectFragment;
import audio.AudioPlayer;
import app.ui.MessageView;
import app.util.Utils;
import app.wire2.IdListEntry;
import app.wire2.SignedEntry;
import app.wire2.UpdateRoom;
import chat.ConversationFragment;
import messages.ChatRequest;
import messages.GetMessageHistoryV2;
import net.tl.ListPayload;
import protocol.FullMessage;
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
        assertEquals(List.of("second", "first", "how are you", "hello Ada"), bubbles(chat));
        assertEquals(List.of("second", "first", "how are you", "hello Ada"), history(chat));
    }

    @Test
    public void a2_emojiAndVoiceMessageReachTheOtherUser() throws Exception {
        Chat chat = open("+237650020003", "+237650020004");
        InputPanel panel = find(screen(chat.root), InputPanel.class);
        panel.emojiButton.performClick();
        idle();
        waitFor("the emoji panel", () -> find(screen(chat.root), EmojiPanel.class) != null && find(screen(chat.root), EmojiPanel.class).isShown());
        ScreenDump.show("chat-emoji", screen(chat.root));
        GridView emojis = find(find(screen(chat.root), EmojiPanel.class), GridView.class);
        emojis.performItemClick(emojis.getChildAt(0), 0, 0);
        String emoji = panel.editText.getText().toString();
        assertTrue(emoji, !emoji.isEmpty());
        panel.sendButton.performClick();
        idle();
        assertEquals(emoji, chat.bob.nextUpdate(SignedEntry.class).chat.text);

        byte[] silence = new byte[2048];
        recordVoice(chat, silence);
        protocol.Message voice = chat.bob.nextUpdate(SignedEntry.class).chat;
        assertTrue(voice.media instanceof KeyedDataEntry);
        assertArrayEquals(silence, AppOnServer.server.uploadedFile(voice.media.userId));
    }

    @Test
    public void a3_backReturnsToTheChatList() throws Exception {
        Chat chat = open("+237650020005", "+237650020006");
        // The header's arrow (with the avatar, after the title and the subtitle).
        ((ViewGroup) find(screen(chat.root), HeaderRowView.class)).getChildAt(2).performClick();
        waitFor("the chat list", () -> shown(chat.root, ConversationFragment.class) == null && row(screen(chat.root), chat.bob.user.id) != null);
        ScreenDump.show("back-to-chats", screen(chat.root));
        // The system's back, once the chat's exit slide is over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(chat.root, row(screen(chat.root), chat.bob.user.id));
        waitFor("the chat", () -> shown(chat.root, ConversationFragment.class) != null);
        chat.root.onBackPressed();
        waitFor("the chat list", () -> shown(chat.root, ConversationFragment.class) == null && shown(chat.root, MainFragment.class) != null);
        assertFalse(chat.root.isFinishing());
    }

    @Test
    public void a4_selectionCountFollowsTheSelectedMessages() throws Exception {
        Chat chat = open("+237650020007", "+237650020008");
        hold(chat.root, bubble(chat, "hello Ada"));
        ScreenDump.show("selected-one", screen(chat.root));
        assertTrue(bubble(chat, "hello Ada").isActivated());
        assertNotNull(ScreenDump.find(screen(chat.root), "1"));
        tap(chat.root, bubble(chat, "how are you"));
        assertNotNull(ScreenDump.find(screen(chat.root), "2"));
        assertTrue(bubble(chat, "how are you").isActivated());
        tap(chat.root, bubble(chat, "hello Ada"));
        assertNotNull(ScreenDump.find(screen(chat.root), "1"));
        assertFalse(bubble(chat, "hello Ada").isActivated());
    }

    @Test
    public void a5_forwardedMessageReachesTwoChats() throws Exception {
        Chat chat = open("+237650020009", "+237650020010");
        TestClient carol = TestClient.signedIn(StandInServer.shared(), "+237650020011", "Carol");
        ProfilePacket hi = new ProfilePacket();
        hi.name = "hi from Carol";
        hi.details = MessageSender.peerOf(AppOnServer.server.findUser(chat.phone).id, 0);
        hi.sequence = Utils.random.nextLong();
        carol.call(hi);
        hold(chat.root, bubble(chat, "how are you"));
        action(chat.root, R.drawable.ic_action_forward);
        waitFor("Bob and Carol in the picker", () -> shown(chat.root, ShareSelectFragment.class) != null
                && pickerRow(screen(chat.root), chat.bob.user.id) != null && pickerRow(screen(chat.root), carol.user.id) != null);
        tap(chat.root, pickerRow(screen(chat.root), chat.bob.user.id));
        tap(chat.root, pickerRow(screen(chat.root), carol.user.id));
        ScreenDump.show("forward-picker", screen(chat.root));
        // The send button carries the selection's counter.
        ((View) ScreenDump.find(screen(chat.root), "2").getParent()).performClick();
        idle();
        assertEquals("how are you", chat.bob.nextUpdate(SignedEntry.class).chat.text);
        assertEquals("how are you", carol.nextUpdate(SignedEntry.class).chat.text);
    }

    @Test
    public void a6_starredMessagesAreImportant() throws Exception {
        Chat chat = open("+237650020012", "+237650020013");
        hold(chat.root, bubble(chat, "hello Ada"));
        tap(chat.root, bubble(chat, "how are you"));
        action(chat.root, R.drawable.ic_action_star);
        waitFor("both starred", () -> starred(chat).equals(List.of("how are you", "hello Ada")));
        hold(chat.root, bubble(chat, "hello Ada"));
        action(chat.root, R.drawable.ic_action_unstar);
        waitFor("one unstarred", () -> starred(chat).equals(List.of("how are you")));
        menu(chat.root, "Important messages");
        waitFor("the important messages", () -> shown(chat.root, FavoritesFragment.class) != null
                && ScreenDump.texts(screen(chat.root)).contains("how are you"));
        ScreenDump.show("important", screen(chat.root));
        assertFalse(ScreenDump.texts(screen(chat.root)).contains("hello Ada"));
    }

    /** The texts the server lists as Ada's starred messages, newest first. */
    private static List<String> starred(Chat chat) {
        ChatRequest request = new ChatRequest();
        request.flags = 256;
        request.peer = MessageSender.peerOf(0, AppOnServer.server.findUser(chat.phone).id);
        List<String> texts = new ArrayList<>();
        for (protocol.Message message : AppOnServer.call(request).messages) {
            texts.add(message.text);
        }
        return texts;
    }

    /** Runs the chat menu's row with this title, as a tap on it does. */
    private static void menu(FragmentActivity root, String title) {
        Toolbar toolbar = (Toolbar) find(screen(root), HeaderRowView.class).getParent();
        run(toolbar.getMenu(), title);
    }

    @Test
    public void a7_messageDeletedForEveryoneLeavesBothSides() throws Exception {
        Chat chat = open("+237650020014", "+237650020015");
        send(chat, "oops");
        assertEquals("oops", chat.bob.nextUpdate(SignedEntry.class).chat.text);
        waitFor("oops sent", () -> bubble(chat, "oops").getMessage().getId() > 0);
        hold(chat.root, bubble(chat, "oops"));
        action(chat.root, R.drawable.ic_delete_red_400_24dp);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ScreenDump.show("delete-dialog", dialog.getWindow().getDecorView());
        ListView options = dialog.getListView();
        options.performItemClick(options.getChildAt(0), 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, chat.bob.nextUpdate(IdListEntry.class).idList.size());
        assertEquals(List.of("how are you", "hello Ada"), history(chat));
        assertEquals(List.of("how are you", "hello Ada"), bubbles(chat));
    }

    @Test
    public void a8_voiceMessageCopiedToDownloads() throws Exception {
        Chat chat = open("+237650020022", "+237650020023");
        recordVoice(chat, new byte[512]);
        waitFor("the voice message sent", () -> bubble(chat, "").getMessage().getId() > 0);
        hold(chat.root, bubble(chat, ""));
        action(chat.root, R.drawable.ic_more_shadow);
        // The overflow's rows show in a popup window.
        idle();
        ListView rows = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        View copy = ScreenDump.find(rows, chat.root.getString(R.string.copy_to_downloads));
        while (copy.getParent() != rows) {
            copy = (View) copy.getParent();
        }
        rows.performItemClick(copy, rows.indexOfChild(copy), 0);
        waitFor("the copy done", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(chat.root.getString(R.string.copied_to_phone_downloads), ShadowToast.getTextOfLatestToast());
        ContentValues saved = shadowOf(chat.root.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(Environment.DIRECTORY_DOWNLOADS + "/OnDjoss/", saved.getAsString("relative_path"));
    }

    @Test
    public void a9_voiceCallFromTheChatReachesTheOtherUser() throws Exception {
        Chat chat = open("+237650020016", "+237650020017");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        menu(chat.root, "Call");
        Dialog sheet = ShadowDialog.getLatestDialog();
        ScreenDump.show("call-type", sheet.getWindow().getDecorView());
        assertNotNull(ScreenDump.find(sheet.getWindow().getDecorView(), chat.root.getString(R.string.call_dialog_question_prompt)));
        ScreenDump.find(sheet.getWindow().getDecorView(), "Voice call").performClick();
        idle();
        int ada = AppOnServer.server.findUser(chat.phone).id;
        UpdateRoom call = chat.bob.nextUpdate(UpdateRoom.class);
        assertTrue(AppOnServer.server.getLog().contains("call " + call.chatId + " made by " + ada + " for user " + chat.bob.user.id));
    }

    @Test
    public void b10_ownContactSharedToTheChat() throws Exception {
        Chat chat = open("+237650020018", "+237650020019");
        menu(chat.root, "Share my contact");
        protocol.Message shared = chat.bob.nextUpdate(SignedEntry.class).chat;
        assertTrue(shared.media instanceof ListPayload);
        assertEquals(List.of(chat.phone), ((ListPayload) shared.media).strings);
        waitFor("the contact in the chat", () -> bubble(chat, "").getMessage().message.media instanceof ListPayload);
        ScreenDump.show("contact-shared", screen(chat.root));
    }

    /**
     * Held, the microphone records; let go, the recording waits in the preview, whose button sends
     * it. The host's recorder writes no file: the microphone's sound (if any) goes where it was told to write.
     */
    private static void recordVoice(Chat chat, byte[] sound) throws Exception {
        InputPanel panel = find(screen(chat.root), InputPanel.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        long now = SystemClock.uptimeMillis();
        panel.voiceButton.micButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle();
        ScreenDump.show("chat-recording", screen(chat.root));
        if (sound != null) {
            Field recorder = AudioPlayer.class.getDeclaredField("recorder");
            recorder.setAccessible(true);
            Files.write(Paths.get(shadowOf((MediaRecorder) recorder.get(AudioPlayer.getInstance())).getOutputPath()), sound);
        }
        // Held a second: the bar's timer reads the wall clock, the recorder the looper's.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        panel.voiceButton.micButton.dispatchTouchEvent(MotionEvent.obtain(now, now + 1500, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        ScreenDump.show("chat-voice", screen(chat.root));
        ViewGroup preview = find(screen(chat.root), com.cyvevo.ondjoss.widget.AudioMessageView.class);
        preview.getChildAt(preview.getChildCount() - 1).performClick();
        idle();
    }

    @Test
    public void b11_failedMessageIsRetriedFromTheSelectionBar() throws Exception {
        Chat chat = open("+237650020020", "+237650020021");
        // No sound reached the file: the upload fails and the voice message is marked failed.
        recordVoice(chat, null);
        waitFor("the voice message failed", () -> bubble(chat, "").getMessage().isFailed());
        ScreenDump.show("voice-failed", screen(chat.root));
        byte[] sound = new byte[1024];
        Files.write(Paths.get(((FullMessage) bubble(chat, "").getMessage().message).attachPath), sound);
        hold(chat.root, bubble(chat, ""));
        action(chat.root, R.drawable.ic_refresh_white_24dp);
        protocol.Message voice = chat.bob.nextUpdate(SignedEntry.class).chat;
        assertArrayEquals(sound, AppOnServer.server.uploadedFile(voice.media.userId));
        waitFor("the voice message sent", () -> bubble(chat, "").getMessage().getId() == voice.id);
        assertEquals(List.of("", "how are you", "hello Ada"), bubbles(chat));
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
        // A new account starts with no chat list (as the profile setup leaves it), so home loads it
        // from the server; the pushes of the messages may be cut off by the sign-in in home().
        ChatManager.getInstance().clearCache();
        Chat chat = new Chat();
        chat.phone = phone;
        chat.bob = TestClient.signedIn(StandInServer.shared(), otherPhone, "Bob");
        for (String text : new String[]{"hello Ada", "how are you"}) {
            ProfilePacket hello = new ProfilePacket();
            hello.name = text;
            hello.details = MessageSender.peerOf(AppOnServer.server.findUser(phone).id, 0);
            hello.sequence = Utils.random.nextLong();
            chat.bob.call(hello);
        }
        chat.root = home(phone);
        waitFor("Bob in the chat list", () -> row(screen(chat.root), chat.bob.user.id) != null);
        ScreenDump.show("chats", screen(chat.root));
        tap(chat.root, row(screen(chat.root), chat.bob.user.id));
        waitFor("the chat", () -> shown(chat.root, ConversationFragment.class) != null);
        // The compose bar's first-time tip covers the screen until it is tapped away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TapTargetView tip = find(screen(chat.root), TapTargetView.class);
        if (tip != null) {
            tap(chat.root, tip);
        }
        return chat;
    }

    private static final class Chat {
        FragmentActivity root;
        String phone;
        TestClient bob;
    }

    /** Taps the selection bar's button with this icon. */
    static void action(FragmentActivity root, int icon) {
        List<ImageButton> buttons = new ArrayList<>();
        collectViews(find(screen(root), MenuBarView.class), ImageButton.class, buttons);
        for (ImageButton button : buttons) {
            if (button.getDrawable() != null && shadowOf(button.getDrawable()).getCreatedFromResId() == icon) {
                button.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no action " + icon);
    }

    /** The bubble showing this text. */
    private static MessageView bubble(Chat chat, String text) {
        List<MessageView> found = new ArrayList<>();
        collectViews(screen(chat.root), MessageView.class, found);
        for (MessageView view : found) {
            if (text.equals(view.getMessage().message.text)) {
                return view;
            }
        }
        throw new AssertionError("no bubble " + text);
    }

    private static <T extends View> void collectViews(View view, Class<T> type, List<T> into) {
        if (type.isInstance(view) && view.isShown()) {
            into.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectViews(((ViewGroup) view).getChildAt(i), type, into);
        }
    }

    /** On a bubble (an incoming one at the row's start, an own one at its end), else the middle. */
    private static float along(View view) {
        if (!(view instanceof MessageView)) {
            return 0.5f;
        }
        return ((MessageView) view).getMessage().isOutgoing() ? 0.9f : 0.1f;
    }

    /** A long press: the finger stays down a second. */
    static void hold(FragmentActivity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() * along(view);
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        screen(activity).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen(activity).dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The lists take a touch, not a click. */
    static void tap(FragmentActivity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() * along(view);
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        screen(activity).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen(activity).dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // As a finger does, the next tap comes a while later (no double tap).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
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
}
