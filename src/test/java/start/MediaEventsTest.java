package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.find;
import static start.Launch.home;
import static start.Launch.row;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.tap;
import static start.Launch.tapAt;
import static start.Launch.waitFor;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import com.cyvevo.ondjoss.R;

import app.chat.MediaViewer;
import app.session.MessageSender;
import app.ui.MessageView;
import app.util.MediaFiles;
import chat.ConversationFragment;
import com.cyvevo.ondjoss.components.ttv.TapTargetView;
import net.soltetix.SaveFilePartSmall;
import net.tl.FileLocation;
import protocol.ContactSyncPacket;
import standin.server.AppOnServer;
import standin.server.StandInServer;
import standin.server.TestClient;
import transport.BufferStream;

/** File events seen by the screen that is open: a download in the media viewer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaEventsTest {

    @Test
    public void receivedPhotoDownloadsInTheOpenViewer() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap blue = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        blue.compress(Bitmap.CompressFormat.PNG, 100, png);
        View overlay = downloadInViewer("+237650342001", "+237650342002", png.toByteArray(), png.size());
        ImageView picture = (ImageView) ((ViewGroup) overlay.getParent()).getChildAt(0);
        // The viewer hears the download end: the button goes and the page shows the saved picture.
        waitFor("the button gone", () -> overlay.getVisibility() == View.GONE);
        waitFor("the picture", () -> picture.getDrawable() != null && middle(picture) == Color.BLUE);
        ScreenDump.show("media-viewer-downloaded", overlay.getRootView());
    }

    @Test
    public void photoMissingOnTheHostFailsInTheOpenViewer() throws Exception {
        View overlay = downloadInViewer("+237650342003", "+237650342004", null, 2048);
        String notFound = RuntimeEnvironment.getApplication().getString(R.string.file_not_found_download_desc);
        waitFor("the failure told", () -> notFound.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    /** Bob's photo (its bytes on the media host unless null) opened in the viewer, and its download button tapped. */
    private static View downloadInViewer(String phone, String bobPhone, byte[] bytes, int size) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOnServer.signIn(phone, "Ada");
        TestClient bob = TestClient.signedIn(StandInServer.shared(), bobPhone, "Bob");
        int fileId = Integer.parseInt(bobPhone.substring(bobPhone.length() - 6));
        if (bytes != null) {
            SaveFilePartSmall part = new SaveFilePartSmall();
            part.fileId = fileId;
            part.totalParts = 1;
            part.buffer = new BufferStream(bytes);
            bob.call(part);
        }
        FileLocation media = new FileLocation();
        media.userId = fileId;
        media.mimeType = "image/png";
        media.size = size;
        // Without its bytes the photo names an address the host no longer has.
        media.url = bytes == null ? "https://chatapp.example/media/" + fileId : null;
        ContactSyncPacket send = new ContactSyncPacket();
        send.info = MessageSender.peerOf(AppOnServer.server.findUser(phone).id, 0);
        send.timestamp = fileId;
        send.title = "";
        send.signature = media;
        bob.call(send);
        bob.close();

        FragmentActivity root = home(phone);
        // Other tests' users named Bob may still be listed until the list loads: his row is found by his id.
        int bobId = AppOnServer.server.findUser(bobPhone).id;
        waitFor("Bob in the chat list", () -> row(screen(root), bobId) != null);
        tap(root, row(screen(root), bobId));
        waitFor("the photo", () -> shown(root, ConversationFragment.class) != null && find(screen(root), v -> v instanceof MessageView) != null);
        waitFor("the money tip", () -> find(screen(root), v -> v instanceof TapTargetView) != null);
        tapAt(root, 1, 1);
        MessageView row = (MessageView) find(screen(root), v -> v instanceof MessageView && ((MessageView) v).getMessage().isPhoto());
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getWidth() / 2f, row.getHeight() / 2f, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, row.getWidth() / 2f, row.getHeight() / 2f, 0));
        waitFor("the viewer", () -> MediaViewer.getInstance().isAttached());
        // The page's download button over the photo, in the viewer's window.
        View[] button = new View[1];
        waitFor("the download button", () -> {
            for (View window : ((ShadowWindowManagerImpl) Shadow.extract(root.getWindowManager())).getViews()) {
                button[0] = find(window, v -> v.getClass().getName().startsWith(MediaViewer.class.getName())
                        && v.hasOnClickListeners() && v.getVisibility() == View.VISIBLE);
                if (button[0] != null) {
                    return true;
                }
            }
            return false;
        });
        button[0].performClick();
        if (bytes != null) {
            waitFor("the photo saved", () -> MediaFiles.getFileForMessage(row.getMessage().message).exists());
        }
        return button[0];
    }

    private static int middle(ImageView view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawable().getIntrinsicWidth() > 0 ? view.getDrawable().getIntrinsicWidth() : 8,
                view.getDrawable().getIntrinsicHeight() > 0 ? view.getDrawable().getIntrinsicHeight() : 8, Bitmap.Config.ARGB_8888);
        view.getDrawable().setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        view.getDrawable().draw(new Canvas(bitmap));
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
