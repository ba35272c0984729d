package start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.find;
import static start.Launch.home;
import static start.Launch.idle;
import static start.Launch.image;
import static start.Launch.row;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.tap;
import static start.Launch.tapAt;
import static start.Launch.waitFor;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.crop.CropFragment;
import app.profile.ProfileFragment;
import app.serial2.ContactEntry;
import app.serial2.ContactGroup;
import app.selection.SelectionFragment;
import app.chat.MediaViewer;
import app.username.UsernameFragment;
import com.cyvevo.ondjoss.widget.CircleAvatarDrawable;
import com.cyvevo.ondjoss.widget.FAB;
import app.util.MediaFiles;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import app.chat.message.User;
import app.session.MessageSender;
import app.ui.MessageView;
import chat.ConversationFragment;
import com.cyvevo.ondjoss.components.ttv.TapTargetView;
import net.soltetix.SaveFilePartSmall;
import net.tl.FileLocation;
import net.tl.MessageMedia;
import protocol.ContactSyncPacket;
import transport.BufferStream;
import photopicker.PhotoPickerFragment;
import standin.server.AppOnServer;
import standin.server.StandInServer;
import standin.server.TestClient;

/** The media host under the program's base_url: uploads, downloads and the links made on the same address. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaHostTest {

    @Test
    public void profilePhotoIsUploadedAndServedToOthers() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        image("face.png", Color.GREEN);
        String phone = "+237650021901";
        FragmentActivity root = home(phone);
        ProfileFragment profile = SettingsTest.settings(root);
        SettingsTest.menu(profile, R.string.change_profile_picture);
        waitFor("the photo sheet", () -> shown(root, PhotoPickerFragment.class) != null
                && ScreenDump.find(shown(root, PhotoPickerFragment.class).getView(), root.getString(R.string.profile_picture)) != null);
        ScreenDump.show("media-photo-sheet", screen(root));
        // The sheet under its title: Gallery, Camera.
        ViewGroup sheet = (ViewGroup) ScreenDump.find(shown(root, PhotoPickerFragment.class).getView(), root.getString(R.string.profile_picture)).getParent();
        sheet.getChildAt(1).performClick();
        idle();
        waitFor("the albums", () -> ScreenDump.find(screen(root), "Pictures") != null);
        tap(root, ScreenDump.find(screen(root), "Pictures"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ScreenDump.show("media-album", screen(root));
        SelectionFragment album = shown(root, SelectionFragment.class);
        find(((ViewGroup) album.getRecyclerView()).getChildAt(0), View::isClickable).performClick();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ScreenDump.show("media-crop", screen(root));
        assertTrue(shown(root, CropFragment.class) != null);
        View done = ScreenDump.find(shown(root, CropFragment.class).getView(), root.getString(R.string.done));
        while (!done.hasOnClickListeners()) {
            done = (View) done.getParent();
        }
        done.performClick();
        idle();
        // The crop screen closes once the picture is handed back (issue item 8).
        waitFor("the crop screen closed", () -> shown(root, CropFragment.class) == null);
        User ada = AppOnServer.server.findUser(phone);
        waitFor("the photo saved", () -> ada.pictureName != null && !ada.pictureName.isEmpty());
        ScreenDump.show("media-photo-saved", screen(root));

        // Another user gets the photo's address on the program's web host, and the picture from it.
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650021902", "Bob");
        ContactEntry entry = new ContactEntry();
        entry.firstName = "A";
        entry.email = phone;
        ContactGroup contacts = new ContactGroup();
        contacts.contacts = new ArrayList<>(List.of(entry));
        String url = bob.call(contacts).items.get(0).getPictureUrl();
        assertTrue(url, url.startsWith("https://chatapp.example/media/"));
        Bitmap photo;
        try (InputStream in = new URL(url).openStream()) {
            photo = BitmapFactory.decodeStream(in);
        }
        int middle = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
        assertTrue(Color.green(middle) > 200 && Color.red(middle) < 60 && Color.blue(middle) < 60);
        bob.close();
    }

    @Test
    public void receivedPhotoIsDownloadedAndOpened() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String phone = "+237650021903";
        AppOnServer.signIn(phone, "Ada");
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650021904", "Bob");
        // Bob's photo: its parts on the server, then the message naming its file.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap blue = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        blue.compress(Bitmap.CompressFormat.PNG, 100, png);
        SaveFilePartSmall part = new SaveFilePartSmall();
        part.fileId = 21904;
        part.totalParts = 1;
        part.buffer = new BufferStream(png.toByteArray());
        bob.call(part);
        FileLocation media = new FileLocation();
        media.userId = 21904;
        media.mimeType = "image/png";
        media.size = png.size();
        ContactSyncPacket send = new ContactSyncPacket();
        send.info = MessageSender.peerOf(AppOnServer.server.findUser(phone).id, 0);
        send.timestamp = 21904;
        send.title = "";
        send.signature = media;
        bob.call(send);

        FragmentActivity root = home(phone);
        // Other tests' users named Bob may still be listed until the list loads: his row is found by his id.
        int bobId = AppOnServer.server.findUser("+237650021904").id;
        waitFor("Bob in the chat list", () -> row(screen(root), bobId) != null);
        tap(root, row(screen(root), bobId));
        waitFor("the photo", () -> shown(root, ConversationFragment.class) != null && find(screen(root), v -> v instanceof MessageView) != null);
        // A tip on the money button covers the chat when it first opens: a tap beside it closes it.
        waitFor("the money tip", () -> find(screen(root), v -> v instanceof TapTargetView) != null);
        tapAt(root, 1, 1);
        MessageView row = (MessageView) find(screen(root), v -> v instanceof MessageView && ((MessageView) v).getMessage().isPhoto());
        // The photo is fetched from the media host by the address the message carries; a tap opens it.
        waitFor("the photo fetched", () -> AppOnServer.server.getLog().contains("media /media/21904 served"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ScreenDump.show("media-received", screen(root));
        tapPhoto(root, row);
        waitFor("the photo opened", () -> MediaViewer.getInstance().isAttached());
        // The viewer's download button saves the photo on the device and shows it.
        View viewer = null;
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(root.getWindowManager())).getViews()) {
            viewer = find(window, v -> v.getClass().getName().startsWith(MediaViewer.class.getName()) && v.hasOnClickListeners());
            if (viewer != null) {
                break;
            }
        }
        viewer.performClick();
        waitFor("the photo saved", () -> MediaFiles.getFileForMessage(row.getMessage().message).exists());
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(MediaFiles.getFileForMessage(row.getMessage().message).toPath()));
        ScreenDump.show("media-opened", viewer.getRootView());
        bob.close();
    }

    @Test
    public void receivedFileIsDownloaded() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String phone = "+237650021906";
        AppOnServer.signIn(phone, "Ada");
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650021907", "Bob");
        byte[] pdf = "%PDF-1.4 minutes".getBytes(StandardCharsets.ISO_8859_1);
        SaveFilePartSmall part = new SaveFilePartSmall();
        part.fileId = 21907;
        part.totalParts = 1;
        part.buffer = new BufferStream(pdf);
        bob.call(part);
        MessageMedia media = new MessageMedia();
        media.id = 21907;
        media.mimeType = "application/pdf";
        media.fileName = "minutes.pdf";
        media.title = "minutes.pdf";
        media.size = pdf.length;
        ContactSyncPacket send = new ContactSyncPacket();
        send.info = MessageSender.peerOf(AppOnServer.server.findUser(phone).id, 0);
        send.timestamp = 21907;
        send.title = "";
        send.signature = media;
        bob.call(send);

        FragmentActivity root = home(phone);
        // Other tests' users named Bob may still be listed until the list loads: his row is found by his id.
        int bobId = AppOnServer.server.findUser("+237650021907").id;
        waitFor("Bob in the chat list", () -> row(screen(root), bobId) != null);
        tap(root, row(screen(root), bobId));
        waitFor("the chat", () -> shown(root, ConversationFragment.class) != null);
        waitFor("the file", () -> find(screen(root), v -> v instanceof MessageView && ((MessageView) v).getMessage().isDocument()) != null);
        waitFor("the money tip", () -> find(screen(root), v -> v instanceof TapTargetView) != null);
        tapAt(root, 1, 1);
        ScreenDump.show("media-file", screen(root));
        MessageView row = (MessageView) find(screen(root), v -> v instanceof MessageView && ((MessageView) v).getMessage().isDocument());
        // The round download button beside the file's name.
        Field field = MessageView.class.getDeclaredField("progressButton");
        field.setAccessible(true);
        CircleAvatarDrawable button = (CircleAvatarDrawable) field.get(row);
        long now = SystemClock.uptimeMillis();
        float x = button.getLeft() + 4;
        float y = button.getTop() + 4;
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        waitFor("the file saved", () -> MediaFiles.getFileForMessage(row.getMessage().message).exists());
        assertArrayEquals(pdf, Files.readAllBytes(MediaFiles.getFileForMessage(row.getMessage().message).toPath()));
        bob.close();
    }

    @Test
    public void linkTheProgramMakesOpensInIt() throws Exception {
        String phone = "+237650021905";
        FragmentActivity home = home(phone);
        ProfileFragment profile = SettingsTest.settings(home);
        SettingsTest.row(profile, home.getString(R.string.username));
        waitFor("the username screen", () -> shown(home, UsernameFragment.class) != null);
        UsernameFragment screen = shown(home, UsernameFragment.class);
        ((EditText) find(screen.getView(), v -> v instanceof EditText)).setText("ada219");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The link the screen offers, on the program's own web address.
        String shown = home.getString(R.string.this_link_opens_a_conversation_with_you_s_, "https://chatapp.example/u/ada219");
        waitFor("the link", () -> ScreenDump.find(screen.getView(), shown) != null);
        find(screen.getView(), v -> v instanceof FAB).performClick();
        waitFor("saved", () -> "ada219".equals(AppOnServer.server.findUser(phone).username));

        FragmentActivity root = Launch.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://chatapp.example/u/ada219")));
        waitFor("the chat", () -> shown(root, ConversationFragment.class) != null);
        assertEquals(AppOnServer.server.findUser(phone).id, shown(root, ConversationFragment.class).getArguments().getInt("recipient_id"));
    }

    private static void tapPhoto(FragmentActivity root, MessageView row) {
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getWidth() / 2f, row.getHeight() / 2f, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, row.getWidth() / 2f, row.getHeight() / 2f, 0));
        idle();
    }
}
