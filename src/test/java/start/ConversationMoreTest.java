package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import static start.Launch.tap;
import static start.Launch.waitFor;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ttv.TapTargetView;
import com.cyvevo.ondjoss.widget.CircleAvatarDrawable;
import com.cyvevo.ondjoss.widget.CollapsibleTextView;
import com.cyvevo.ondjoss.widget.ComposeEditText;
import com.cyvevo.ondjoss.widget.ConversationSearchNav;
import com.cyvevo.ondjoss.widget.HeaderRowView;
import com.cyvevo.ondjoss.widget.InputPanel;
import com.cyvevo.ondjoss.widget.MenuBarView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import api.FeesRequest;
import app.chat.MediaViewer;
import app.chat.MentionInput;
import app.chat.detail.ChatDetailFragment;
import app.files.ChatFilesFragment;
import app.groupjoin.GroupPreviewFragment;
import app.session.ChatManager;
import app.session.MessageSender;
import app.settings.AppPreferences;
import app.ui.MessageView;
import app.util.MediaFiles;
import chat.ConversationFragment;
import chat.ConversationFragment2;
import chat.MessageDetailFragment;
import contactinfo.ContactInfoFragment;
import messages.GetMessageHistoryV2;
import messages.MessageBatch;
import messages.OutgoingMessage;
import messages.ReadHistory;
import net.soltetix.SaveFilePartSmall;
import net.tl.ListPayload;
import net.tl.MessageMedia;
import protocol.ContactSyncPacket;
import protocol.ProfilePacket;
import standin.server.AppOnServer;
import standin.server.StandInServer;
import standin.server.TestClient;
import transport.BufferStream;
import z9.SetAdminRequest;

/** The conversation screen's header, links, media, mentions, contact cards, message info and search. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationMoreTest {

    /** Bob writes to the signed-in user, whose chat list then opens Bob's chat. */
    private static ConversationFragment chatWith(FragmentActivity root, TestClient bob, String text) throws Exception {
        send(bob, text);
        return openChat(root, bob.user.id);
    }

    /** The chat list opens this chat. */
    private static ConversationFragment openChat(FragmentActivity root, long dialogId) {
        waitFor("the chat in the list", () -> row(screen(root), dialogId) != null);
        tap(root, row(screen(root), dialogId));
        waitFor("the chat", () -> shown(root, ConversationFragment.class) != null);
        return shown(root, ConversationFragment.class);
    }

    @Test
    public void headerNamesTheOtherUserAndTheShortcut() throws Exception {
        FragmentActivity root = home("+237650022001");
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650022002", "Bob");
        ConversationFragment chat = chatWith(root, bob, "hello");
        HeaderRowView header = find(chat.getView(), HeaderRowView.class, true);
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
        find(chat.getView(), HeaderRowView.class, true).performClick();
        waitFor("the chat's details", () -> shown(root, ChatDetailFragment.class) != null);
        assertEquals(bob.user.id, shown(root, ChatDetailFragment.class).getArguments().getInt("recipient_id"));

        // The viewer fades out behind it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        root.onBackPressed();
        waitFor("the chat again", () -> shown(root, ChatDetailFragment.class) == null && shown(root, ConversationFragment.class) != null);
        menu(shown(root, ConversationFragment.class), R.string.details);
        waitFor("the chat's details", () -> shown(root, ChatDetailFragment.class) != null);
        bob.close();
    }

    @Test
    public void linksInMessagesOpen() throws Exception {
        FragmentActivity root = home("+237650022005");
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650022006", "Bob");
        TestClient carl = TestClient.signedIn(StandInServer.shared(), "+237650022007", "Carl");
        StandInServer.shared().findUser("+237650022007").username = "carl";
        OutgoingMessage create = new OutgoingMessage();
        create.text = "Club";
        create.randomId = 1;
        FeesRequest invite = new FeesRequest();
        invite.chatId = bob.call(create).entities.get(0).id;
        String group = "https://chatapp.example/group/" + bob.call(invite).inviteHash;
        send(bob, "https://example.org/page");
        send(bob, "https://chatapp.example/u/carl");
        ConversationFragment chat = chatWith(root, bob, group);
        ScreenDump.show("chat-links", screen(root));

        tapText(chat, "https://example.org/page");
        Intent browser = shadowOf(root).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.org/page"), browser.getData());

        tapText(chat, group);
        waitFor("the group's preview", () -> shown(root, GroupPreviewFragment.class) != null
                && ScreenDump.find(shown(root, GroupPreviewFragment.class).getView(), "Club") != null);
        // A tap beside the sheet closes it.
        shown(root, GroupPreviewFragment.class).getDialog().cancel();
        idle();

        tapText(chat, "https://chatapp.example/u/carl");
        waitFor("Carl's chat", () -> shown(root, ConversationFragment.class) != null
                && shown(root, ConversationFragment.class).getArguments().getInt("recipient_id") == carl.user.id);
        bob.close();
        carl.close();
    }

    @Test
    public void sentPhotoOpensInTheViewer() throws Exception {
        FragmentActivity home = home("+237650022008");
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650022009", "Bob");
        chatWith(home, bob, "send me a picture");
        String caption = "A long caption. " + "The day at the lake, the boat and the birds. ".repeat(30);
        FragmentActivity root = sharePhoto(bob.user.id, caption);
        ConversationFragment chat = shown(root, ConversationFragment.class);
        waitFor("the photo in the chat", () -> photo(chat) != null && photo(chat).getMessage().getId() > 0);
        ScreenDump.show("chat-photo", screen(root));
        press(photo(chat), photo(chat).getWidth() / 2f, photo(chat).getHeight() / 2f);
        waitFor("the viewer", () -> MediaViewer.getInstance().isAttached());
        Menu viewer = viewerBar(root).getMenu();
        ScreenDump.show("viewer", viewerBar(root).getRootView());

        run(viewer, root.getString(R.string.action_share));
        Intent chooser = shadowOf(root).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        // A long caption opens the text reader, which can read it aloud.
        find(viewerBar(root).getRootView(), CollapsibleTextView.class, true).performClick();
        waitFor("the text reader", () -> shown(root, MessageDetailFragment.class) != null);
        MessageDetailFragment reader = shown(root, MessageDetailFragment.class);
        ScreenDump.show("text-reader", screen(root));
        assertTrue(titles(find(reader.getView(), Toolbar.class, true).getMenu()).contains(root.getString(R.string.audio)));
        // The viewer fades out behind it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        root.onBackPressed();
        waitFor("the chat again", () -> shown(root, MessageDetailFragment.class) == null && photo(chat) != null);
        press(photo(chat), photo(chat).getWidth() / 2f, photo(chat).getHeight() / 2f);
        waitFor("the viewer", () -> MediaViewer.getInstance().isAttached());

        long id = photo(chat).getMessage().getId();
        run(viewerBar(root).getMenu(), root.getString(R.string.delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GetMessageHistoryV2 history = new GetMessageHistoryV2();
        history.peer = MessageSender.peerOf(bob.user.id, 0);
        history.limit = 10;
        waitFor("the photo deleted at the server", () -> AppOnServer.<MessageBatch>call(history).messages.stream().noneMatch(m -> m.id == id));
        bob.close();
    }

    /** The viewer is a window of its own, its toolbar offers Share. */
    private static Toolbar viewerBar(FragmentActivity root) {
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(root.getWindowManager())).getViews()) {
            for (Toolbar bar : all(window, Toolbar.class, new ArrayList<>())) {
                if (titles(bar.getMenu()).contains(root.getString(R.string.action_share))) {
                    return bar;
                }
            }
        }
        throw new AssertionError("no viewer window");
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return titles;
    }

    /** A photo shared from another app into this user's chat, sent from the media editor; the root screen. */
    private static FragmentActivity sharePhoto(int userId, String caption) throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            image.eraseColor(Color.RED);
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<Uri> images = new ArrayList<>(List.of(Uri.fromFile(png)));
        FragmentActivity root = open(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, images));
        waitFor("the chat picker", () -> pickerRow(screen(root), userId) != null);
        tap(root, pickerRow(screen(root), userId));
        ((View) ScreenDump.find(screen(root), "1").getParent()).performClick();
        waitFor("the media editor", () -> windowWith(root, root.getString(R.string.send)) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View editor = windowWith(root, root.getString(R.string.send)).getRootView();
        for (TextView field : all(editor, TextView.class, new ArrayList<>())) {
            if (root.getString(R.string.add_caption).equals(String.valueOf(field.getHint())) && !(field instanceof EditText)) {
                field.performClick();
            }
        }
        idle();
        find(editor, MentionInput.class, true).input.setText(caption);
        windowWith(root, root.getString(R.string.send)).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return root;
    }

    private static MessageView photo(ConversationFragment chat) {
        for (MessageView view : all(chat.getView(), MessageView.class, new ArrayList<>())) {
            if (view.getMessage().isPhoto()) {
                return view;
            }
        }
        return null;
    }

    /** The shown view of the program's windows (the viewer and the editor are windows of their own) with this description. */
    private static View windowWith(FragmentActivity root, String description) {
        ArrayList<View> found = new ArrayList<>();
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(root.getWindowManager())).getViews()) {
            window.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        }
        for (View view : found) {
            if (view.isShown()) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void mentionPickerOffersMatchingMembers() throws Exception {
        FragmentActivity root = home("+237650022010");
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650022011", "Bob");
        TestClient carl = TestClient.signedIn(StandInServer.shared(), "+237650022012", "Carl");
        TestClient dan = TestClient.signedIn(StandInServer.shared(), "+237650022013", "Dan");
        OutgoingMessage create = new OutgoingMessage();
        create.text = "Crew";
        create.randomId = 2;
        create.entityIds.addAll(List.of(AppPreferences.getInstance().getCurrentUser().id, carl.user.id, dan.user.id));
        long group = bob.call(create).entities.get(0).id;
        // The members come with the group's link, which admins get.
        SetAdminRequest admin = new SetAdminRequest();
        admin.chatId = group;
        admin.userId = AppPreferences.getInstance().getCurrentUser().id;
        admin.role = Integer.MAX_VALUE;
        bob.call(admin);
        send(bob, -group, "welcome");
        ConversationFragment chat = openChat(root, -group);

        EditText input = find(chat.getView(), ComposeEditText.class, true);
        waitFor("the group's members", () -> ChatManager.getInstance().getCallSnapshot(group) != null
                && ChatManager.getInstance().getCallSnapshot(group).group != null);
        input.setText("hi @Ca");
        waitFor("Carl offered", () -> ScreenDump.find(chat.getView(), "Carl") != null);
        ScreenDump.show("mention-picker", screen(root));
        assertNull(ScreenDump.find(chat.getView(), "Dan"));
        ((View) ScreenDump.find(chat.getView(), "Carl").getParent()).performClick();
        idle();
        assertEquals("hi @Carl ", input.getText().toString());
        find(chat.getView(), InputPanel.class, true).sendButton.performClick();
        GetMessageHistoryV2 history = new GetMessageHistoryV2();
        history.peer = MessageSender.peerOf(-group, 0);
        history.limit = 1;
        waitFor("the mention at the server", () -> carl.call(history).messages.stream().anyMatch(m -> "hi @Carl".equals(m.text.trim())));
        bob.close();
        carl.close();
        dan.close();
    }

    @Test
    public void contactCardOpensTheContactsInfo() throws Exception {
        FragmentActivity root = home("+237650022014");
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650022015", "Bob");
        ListPayload card = new ListPayload();
        card.label = "Eve";
        card.strings.add("+237650022099");
        card.ints.add(2);
        ContactSyncPacket message = new ContactSyncPacket();
        message.timestamp = 3;
        message.info = MessageSender.peerOf(AppPreferences.getInstance().getCurrentUser().id, 0);
        message.title = "";
        message.signature = card;
        bob.call(message);
        ConversationFragment chat = openChat(root, bob.user.id);
        waitFor("the card", () -> card(chat) != null);
        press(card(chat), card(chat).getWidth() / 2f, card(chat).getHeight() / 2f);
        waitFor("the contact's info", () -> shown(root, ContactInfoFragment.class) != null);
        ScreenDump.show("contact-info", screen(root));
        assertNotNull(ScreenDump.find(shown(root, ContactInfoFragment.class).getView(), "Eve"));
        assertNotNull(ScreenDump.find(shown(root, ContactInfoFragment.class).getView(), "+237 6 50 02 20 99"));

        // Eve is not on the app: the card's button invites her by SMS.
        root.onBackPressed();
        waitFor("the chat again", () -> shown(root, ContactInfoFragment.class) == null && card(chat) != null);
        // Drawn, the card places its button.
        waitFor("the card drawn", () -> {
            card(chat).draw(new Canvas(Bitmap.createBitmap(card(chat).getWidth(), card(chat).getHeight(), Bitmap.Config.ARGB_8888)));
            try {
                return !((RectF) field(card(chat), "actionButtonRect")).isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        RectF button = (RectF) field(card(chat), "actionButtonRect");
        press(card(chat), button.centerX(), button.centerY());
        Intent sms = shadowOf(root).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("smsto:+237650022099"), sms.getData());

        // A card that carries no number shows in the chat, its line counting none.
        ListPayload empty = new ListPayload();
        empty.label = "Frank";
        message.timestamp = 4;
        message.signature = empty;
        bob.call(message);
        waitFor("the second card", () -> all(chat.getView(), MessageView.class, new ArrayList<>()).stream()
                .anyMatch(view -> view.getMessage().message.media instanceof ListPayload
                        && "Frank".equals(((ListPayload) view.getMessage().message.media).label)));
        for (MessageView view : all(chat.getView(), MessageView.class, new ArrayList<>())) {
            if (view.getMessage().message.media instanceof ListPayload && "Frank".equals(((ListPayload) view.getMessage().message.media).label)) {
                assertEquals("0 phone numbers", field(view, "subtitleText"));
            }
        }
        bob.close();
    }

    private static MessageView card(ConversationFragment chat) {
        for (MessageView view : all(chat.getView(), MessageView.class, new ArrayList<>())) {
            if (view.getMessage().message.media instanceof ListPayload) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void infoOnASentMessageShowsWhoReadIt() throws Exception {
        FragmentActivity root = home("+237650022016");
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650022017", "Bob");
        send(bob, "are you there?");
        ProfilePacket mine = new ProfilePacket();
        mine.name = "here";
        mine.details = MessageSender.peerOf(bob.user.id, 0);
        mine.sequence = 4;
        AppOnServer.call(mine);
        ReadHistory read = new ReadHistory();
        read.peer = MessageSender.peerOf(AppPreferences.getInstance().getCurrentUser().id, 0);
        read.maxId = Long.MAX_VALUE;
        bob.call(read);
        ConversationFragment chat = openChat(root, bob.user.id);
        waitFor("the sent message", () -> message(chat, "here") != null);

        // A long press on the bubble, through the list as a finger gives it, selects the message;
        // the selection bar offers Info.
        MessageView here = message(chat, "here");
        // The compose bar's first-time tip covers the screen until it is tapped away.
        TapTargetView tip = find(screen(root), TapTargetView.class, true);
        if (tip != null) {
            tap(root, tip);
        }
        int[] at = new int[2];
        here.getLocationInWindow(at);
        float x = at[0] + here.getWidth() - 40f;
        float y = at[1] + here.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        screen(root).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen(root).dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        ScreenDump.show("selection", screen(root));
        barButton(chat, R.drawable.ic_info_outline_white_24dp).performClick();
        waitFor("who read it", () -> shown(root, ConversationFragment2.class) != null
                && ScreenDump.find(shown(root, ConversationFragment2.class).getView(), "Bob") != null);
        ScreenDump.show("message-info", screen(root));
        bob.close();
    }

    @Test
    public void selectedFileIsSharedFromTheSelectionBar() throws Exception {
        // The file provider forgets the roots it found in another test's data folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        FragmentActivity root = home("+237650750001");
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650750002", "Bob");
        SaveFilePartSmall part = new SaveFilePartSmall();
        part.fileId = 750001;
        part.totalParts = 1;
        part.buffer = new BufferStream("%PDF-1.4 minutes".getBytes(StandardCharsets.ISO_8859_1));
        bob.call(part);
        MessageMedia document = new MessageMedia();
        document.id = 750001;
        document.size = 16;
        document.mimeType = "application/pdf";
        document.fileName = "minutes.pdf";
        ContactSyncPacket message = new ContactSyncPacket();
        message.timestamp = 5;
        message.info = MessageSender.peerOf(AppPreferences.getInstance().getCurrentUser().id, 0);
        message.title = "the minutes";
        message.signature = document;
        bob.call(message);
        ConversationFragment chat = openChat(root, bob.user.id);
        waitFor("the file", () -> document(chat) != null);
        MessageView file = document(chat);
        CircleAvatarDrawable button = (CircleAvatarDrawable) field(file, "progressButton");
        press(file, button.getLeft() + 4, button.getTop() + 4);
        waitFor("the file saved", () -> MediaFiles.getFileForMessage(file.getMessage().message).exists());
        shareFile(root, chat, file);

        // Opened again from the home list, the chat knows the file is on the phone: its card opens it,
        // and Share hands it on, with no second fetch from the media host.
        root.onBackPressed();
        waitFor("home", () -> shown(root, ConversationFragment.class) == null);
        ConversationFragment again = openChat(root, bob.user.id);
        waitFor("the file", () -> document(again) != null);
        MessageView kept = document(again);
        CircleAvatarDrawable open = (CircleAvatarDrawable) field(kept, "progressButton");
        press(kept, open.getLeft() + 4, open.getTop() + 4);
        Intent viewer = shadowOf(root).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        shareFile(root, again, kept);
        assertEquals(1, StandInServer.shared().getLog().stream().filter(line -> line.startsWith("media /media/750001")).count());
        bob.close();
    }

    private static MessageView document(ConversationFragment chat) {
        return all(chat.getView(), MessageView.class, new ArrayList<>()).stream().filter(v -> v.getMessage().isDocument()).findFirst().orElse(null);
    }

    /** The held file's row shared from the selection bar hands the file itself on. */
    private static void shareFile(FragmentActivity root, ConversationFragment chat, MessageView file) throws Exception {
        TapTargetView tip = find(screen(root), TapTargetView.class, true);
        if (tip != null) {
            tap(root, tip);
        }
        ConversationTest.hold(root, file);
        barButton(chat, R.drawable.ic_share_black_24dp).performClick();
        Intent chooser = shadowOf(root).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        assertEquals("the minutes", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        try (InputStream in = root.getContentResolver().openInputStream(stream)) {
            assertEquals("%PDF-1.4 minutes", new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
        }
    }

    private static MessageView message(ConversationFragment chat, String text) {
        for (MessageView view : all(chat.getView(), MessageView.class, new ArrayList<>())) {
            if (text.equals(view.getMessage().message.text)) {
                return view;
            }
        }
        return null;
    }

    /** The selection bar's button that shows this icon. */
    private static View barButton(ConversationFragment chat, int icon) {
        for (ImageButton button : all(find(chat.requireActivity().getWindow().getDecorView(), MenuBarView.class, true), ImageButton.class, new ArrayList<>())) {
            if (button.getDrawable() != null && shadowOf(button.getDrawable()).getCreatedFromResId() == icon) {
                return button;
            }
        }
        throw new AssertionError("no such button in the selection bar");
    }

    @Test
    public void sharedFilesOpenForTheChat() throws Exception {
        FragmentActivity root = home("+237650022018");
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650022019", "Bob");
        ConversationFragment chat = chatWith(root, bob, "hello");
        menu(chat, R.string.shared_files);
        waitFor("the chat's files", () -> shown(root, ChatFilesFragment.class) != null);
        ScreenDump.show("shared-files", screen(root));
        assertNotNull(ScreenDump.find(shown(root, ChatFilesFragment.class).getView(), "Bob"));
        bob.close();
    }

    @Test
    public void searchFindsOlderMessagesAtTheServerAndJumpsToADate() throws Exception {
        FragmentActivity root = home("+237650022020");
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650022021", "Bob");
        send(bob, "the needle");
        for (int i = 1; i < 55; i++) {
            send(bob, "note " + i);
        }
        ConversationFragment chat = chatWith(root, bob, "note 55");
        waitFor("the newest page", () -> message(chat, "note 55") != null);

        menu(chat, R.string.action_search);
        ((EditText) root.findViewById(R.id.search_src_text)).setText("needle");
        ConversationSearchNav nav = find(chat.getView(), ConversationSearchNav.class, true);
        waitFor("the server's result", () -> ScreenDump.find(nav, "1 of 1") != null);
        waitFor("its older page shown", () -> message(chat, "the needle") != null);

        // The scroll-down button, held, leads back to the newest messages.
        find(chat.getView(), v -> v instanceof ImageButton && ((ImageButton) v).getDrawable() != null
                && shadowOf(((ImageButton) v).getDrawable()).getCreatedFromResId() == R.drawable.ic_arrow_downward_white_24dp).performLongClick();
        idle();
        assertNull(message(chat, "note 6"));
        nav.findViewById(R.id.calendar_btn).performClick();
        DatePickerDialog calendar = (DatePickerDialog) ShadowDialog.getLatestDialog();
        calendar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the day's first messages", () -> message(chat, "note 6") != null);
        ScreenDump.show("search-date", screen(root));
        bob.close();
    }

    private static void send(TestClient from, String text) {
        send(from, AppPreferences.getInstance().getCurrentUser().id, text);
    }

    private static void send(TestClient from, long dialogId, String text) {
        ProfilePacket message = new ProfilePacket();
        message.name = text;
        message.details = MessageSender.peerOf(dialogId, 0);
        message.sequence = text.hashCode();
        from.call(message);
    }

    /** Taps the start of the text of the message holding just this text. */
    private static void tapText(ConversationFragment chat, String text) throws Exception {
        MessageView message = null;
        for (MessageView view : all(chat.getView(), MessageView.class, new ArrayList<>())) {
            if (text.equals(view.getMessage().message.text)) {
                message = view;
            }
        }
        assertNotNull("no message " + text, message);
        press(message, (Integer) field(message, "textX") + 4, (Integer) field(message, "textY") + 4);
    }

    /** A tap on the message at this point of it (the chat's hints may lie above the list). */
    private static void press(MessageView message, float x, float y) {
        long now = SystemClock.uptimeMillis();
        message.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        message.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Where the message view draws its text or button (it keeps that to itself). */
    private static Object field(MessageView view, String name) throws Exception {
        Field field = MessageView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(view);
    }

    /** Runs the chat's toolbar menu item with this title. */
    private static void menu(ConversationFragment chat, int title) {
        run(find(chat.requireActivity().getWindow().getDecorView(), Toolbar.class, true).getMenu(), chat.getString(title));
    }
}
