package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.find;
import static start.Launch.home;
import static start.Launch.idle;
import static start.Launch.row;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.store;
import static start.Launch.tap;
import static start.Launch.tapAt;
import static start.Launch.waitFor;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ttv.TapTargetView;
import com.cyvevo.ondjoss.widget.CircleAvatarDrawable;
import com.cyvevo.ondjoss.widget.InputPanel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.chat.MediaViewer;
import app.session.MessageSender;
import app.ui.MessageView;
import app.util.MediaFiles;
import audiopicker.AudioPickerFragment;
import chat.ConversationFragment;
import messages.GetMessageHistoryV2;
import net.soltetix.SaveFilePartSmall;
import net.tl.FileLocation;
import net.tl.MessageMedia;
import net.tl.TlObject;
import protocol.ContactSyncPacket;
import protocol.ProfilePacket;
import standin.server.AppOnServer;
import standin.server.StandInServer;
import standin.server.TestClient;
import transport.BufferStream;

/** Media another user sent, opened in the chat; songs picked in the audio picker and sent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceivedMediaTest {

    /** Two photos without caption: each opens in the viewer as itself, and the viewer shares it. */
    @Test
    public void twoReceivedPhotosOpenAsThemselvesAndAreShared() throws Exception {
        String phone = "+237650530001";
        TestClient bob = bob(phone, "+237650530002");
        int[] colors = {Color.RED, Color.BLUE};
        for (int i = 0; i < 2; i++) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            picture.eraseColor(colors[i]);
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
            FileLocation photo = new FileLocation();
            photo.mimeType = "image/png";
            send(bob, phone, photo, 530010 + i, png.toByteArray());
        }
        FragmentActivity root = chat(phone, bob);
        List<MessageView> rows = new ArrayList<>();
        for (MessageView row : Launch.all(screen(root), MessageView.class, new ArrayList<>())) {
            if (row.getMessage().isPhoto()) {
                rows.add(row);
            }
        }
        assertEquals(2, rows.size());
        // Each photo, downloaded in the viewer, shows as itself and is shared from the viewer's bar: the system's chooser gets it.
        for (MessageView row : rows) {
            int color = colors[(int) row.getMessage().message.media.userId - 530010];
            View window = viewer(root, row);
            waitFor("the download button", () -> find(window, v -> v.getClass().getName().startsWith(MediaViewer.class.getName())
                    && v.hasOnClickListeners() && v.isShown()) != null);
            View download = find(window, v -> v.getClass().getName().startsWith(MediaViewer.class.getName())
                    && v.hasOnClickListeners() && v.isShown());
            ImageView page = (ImageView) ((ViewGroup) download.getParent()).getChildAt(0);
            download.performClick();
            waitFor("the photo downloaded and shown", () -> !download.isShown() && page.getDrawable() != null && middle(page) == color);
            ScreenDump.show("received-photo", window);
            Toolbar bar = find(window, Toolbar.class);
            MenuItem share = null;
            for (int i = 0; i < bar.getMenu().size(); i++) {
                if (root.getString(R.string.action_share).contentEquals(bar.getMenu().getItem(i).getTitle())) {
                    share = bar.getMenu().getItem(i);
                }
            }
            assertTrue("Share offered", share.isVisible() && share.isEnabled());
            ((MenuBuilder) bar.getMenu()).performItemAction(share, 0);
            Intent chooser = shadowOf(root).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
            try (InputStream in = root.getContentResolver().openInputStream(stream)) {
                Bitmap shared = BitmapFactory.decodeStream(in);
                assertEquals(color, shared.getPixel(shared.getWidth() / 2, shared.getHeight() / 2));
            }
            close(window);
        }
        bob.close();
    }

    /** Two received PDFs, downloaded, each open as itself through the system's viewer. */
    @Test
    public void receivedDocumentsOpenInTheSystemsViewer() throws Exception {
        String phone = "+237650530003";
        TestClient bob = bob(phone, "+237650530004");
        String[][] files = {{"minutes.pdf", "application/pdf", "%PDF-1.4 minutes"}, {"agenda.pdf", "application/pdf", "%PDF-1.4 agenda"}};
        for (int i = 0; i < 2; i++) {
            MessageMedia document = new MessageMedia();
            document.mimeType = files[i][1];
            document.fileName = files[i][0];
            document.title = files[i][0];
            send(bob, phone, document, 530020 + i, files[i][2].getBytes(StandardCharsets.ISO_8859_1));
        }
        FragmentActivity root = chat(phone, bob);
        Field field = MessageView.class.getDeclaredField("progressButton");
        field.setAccessible(true);
        List<MessageView> rows = new ArrayList<>();
        for (MessageView row : Launch.all(screen(root), MessageView.class, new ArrayList<>())) {
            if (row.getMessage().isDocument()) {
                rows.add(row);
            }
        }
        assertEquals(2, rows.size());
        // The round button downloads each file; tapped again, it opens it.
        for (MessageView row : rows) {
            CircleAvatarDrawable button = (CircleAvatarDrawable) field.get(row);
            press(row, button.getLeft() + 4, button.getTop() + 4);
            waitFor("the file saved", () -> MediaFiles.getFileForMessage(row.getMessage().message).exists());
            idle();
        }
        Set<String> opened = new HashSet<>();
        for (MessageView row : rows) {
            CircleAvatarDrawable button = (CircleAvatarDrawable) field.get(row);
            press(row, button.getLeft() + 4, button.getTop() + 4);
            Intent view = shadowOf(root).getNextStartedActivity();
            assertNotNull("nothing opened", view);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            try (InputStream in = root.getContentResolver().openInputStream(view.getData())) {
                opened.add(view.getType() + " " + new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
            }
        }
        assertEquals(Set.of("application/pdf %PDF-1.4 minutes", "application/pdf %PDF-1.4 agenda"), opened);
        bob.close();
    }

    /** Two songs picked in the audio picker: Send shows, and the other user receives both. */
    @Test
    public void twoPickedSongsAreSent() throws Exception {
        Set<String> songs = new HashSet<>();
        for (String title : new String[]{"River Song", "Hill Song"}) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, title + ".mp3");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.Media.TITLE, title);
            values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            values.put(MediaStore.Audio.Media.DURATION, 3000);
            songs.add(store(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, out -> out.write(("ID3 " + title).getBytes(StandardCharsets.ISO_8859_1))));
        }
        String phone = "+237650530005";
        TestClient bob = bob(phone, "+237650530006");
        FragmentActivity root = chat(phone, bob);
        ((InputPanel) find(screen(root), v -> v instanceof InputPanel)).attachmentBar.buttons[1].performClick();
        waitFor("the songs", () -> shown(root, AudioPickerFragment.class) != null && ScreenDump.find(screen(root), "Hill Song") != null);
        Toolbar bar = shown(root, AudioPickerFragment.class).getView().findViewById(R.id.toolbar);
        assertTrue(bar.getMenu().findItem(2) == null || !bar.getMenu().findItem(2).isVisible());
        // Held, the first song starts a pick; a tap adds the second.
        Launch.clickable(ScreenDump.find(screen(root), "River Song")).performLongClick();
        idle();
        Launch.clickable(ScreenDump.find(screen(root), "Hill Song")).performClick();
        idle();
        ScreenDump.show("audio-picked", screen(root));
        assertTrue("Send shows", bar.getMenu().findItem(2).isVisible());
        ((MenuBuilder) bar.getMenu()).performItemAction(bar.getMenu().findItem(2), 0);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            if (root.getString(R.string.send).contentEquals(dialog.getButton(which).getText())) {
                dialog.getButton(which).performClick();
            }
        }
        int ada = AppOnServer.server.findUser(phone).id;
        GetMessageHistoryV2 history = new GetMessageHistoryV2();
        history.peer = MessageSender.peerOf(ada, 0);
        history.limit = 3;
        Set<String> received = new HashSet<>();
        waitFor("both songs received", () -> {
            received.clear();
            for (protocol.Message message : bob.call(history).messages) {
                if (message.media != null && message.fromId == ada) {
                    long file = message.media instanceof MessageMedia ? ((MessageMedia) message.media).id : message.media.userId;
                    received.add(new String(AppOnServer.server.uploadedFile(file), StandardCharsets.ISO_8859_1));
                }
            }
            return received.size() == 2;
        });
        assertEquals(songs, received);
        bob.close();
    }

    /** Bob, signed in on his own connection, who wrote to the user first. */
    private static TestClient bob(String phone, String bobPhone) throws Exception {
        // Each test has a data folder of its own: the file provider forgets the roots it found for the one before.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOnServer.signIn(phone, "Ada");
        TestClient bob = TestClient.signedIn(StandInServer.shared(), bobPhone, "Bob");
        ProfilePacket hello = new ProfilePacket();
        hello.name = "hello Ada";
        hello.details = MessageSender.peerOf(AppOnServer.server.findUser(phone).id, 0);
        hello.sequence = 1;
        bob.call(hello);
        return bob;
    }

    /** Bob's file: its bytes on the server under this file id, then the message naming it, as the program sends one. */
    private static void send(TestClient bob, String phone, TlObject media, long fileId, byte[] bytes) {
        SaveFilePartSmall part = new SaveFilePartSmall();
        part.fileId = fileId;
        part.totalParts = 1;
        part.buffer = new BufferStream(bytes);
        bob.call(part);
        if (media instanceof MessageMedia) {
            ((MessageMedia) media).id = fileId;
        } else {
            media.userId = fileId;
        }
        media.size = bytes.length;
        ContactSyncPacket send = new ContactSyncPacket();
        send.info = MessageSender.peerOf(AppOnServer.server.findUser(phone).id, 0);
        send.timestamp = fileId;
        send.title = "";
        send.signature = media;
        bob.call(send);
    }

    /** Home, and Bob's chat opened from the chat list. */
    private static FragmentActivity chat(String phone, TestClient bob) throws Exception {
        app.session.ChatManager.getInstance().clearCache();
        FragmentActivity root = home(phone);
        waitFor("Bob in the chat list", () -> row(screen(root), bob.user.id) != null);
        tap(root, row(screen(root), bob.user.id));
        waitFor("the chat", () -> shown(root, ConversationFragment.class) != null && find(screen(root), v -> v instanceof MessageView) != null);
        // A tip on the money button covers the chat when it first opens: a tap beside it closes it.
        waitFor("the money tip", () -> find(screen(root), v -> v instanceof TapTargetView) != null);
        tapAt(root, 1, 1);
        return root;
    }

    /** A finger's tap on the row at this point. */
    private static void press(MessageView row, float x, float y) {
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The photo's row tapped: the media viewer's window. */
    private static View viewer(FragmentActivity root, MessageView row) {
        press(row, row.getWidth() / 2f, row.getHeight() / 2f);
        waitFor("the viewer", () -> MediaViewer.getInstance().isAttached());
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(root.getWindowManager())).getViews()) {
            if (find(window, v -> v.getClass().getName().startsWith(MediaViewer.class.getName())) != null) {
                return window;
            }
        }
        throw new AssertionError("no viewer");
    }

    /** The back key closes the viewer. */
    private static void close(View window) {
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor("the viewer closed", () -> !MediaViewer.getInstance().isAttached());
    }

    private static int middle(ImageView view) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        view.getDrawable().setBounds(0, 0, 8, 8);
        view.getDrawable().draw(new Canvas(bitmap));
        return bitmap.getPixel(4, 4);
    }
}
