package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.find;
import static start.Launch.home;
import static start.Launch.idle;
import static start.Launch.row;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.tap;
import static start.Launch.tapAt;
import static start.Launch.waitFor;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import androidx.fragment.app.FragmentActivity;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import app.session.MessageSender;
import app.storage2.KeyedDataEntry;
import app.ui.MessageView;
import app.util.MediaFiles;
import chat.ConversationFragment;
import com.cyvevo.ondjoss.components.ttv.TapTargetView;
import com.cyvevo.ondjoss.widget.CallBannerView;
import com.cyvevo.ondjoss.widget.CircleAvatarDrawable;
import com.cyvevo.ondjoss.widget.WaveformView;
import net.soltetix.SaveFilePartSmall;
import protocol.ContactSyncPacket;
import standin.server.AppOnServer;
import standin.server.StandInServer;
import standin.server.TestClient;
import transport.BufferStream;

/** A received voice message played from its row in the conversation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoicePlaybackTest {

    @Test
    public void receivedVoiceMessagePlaysToItsEndInItsRow() throws Exception {
        String phone = "+237650351001";
        AppOnServer.signIn(phone, "Ada");
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650351002", "Bob");
        SaveFilePartSmall part = new SaveFilePartSmall();
        part.fileId = 351002;
        part.totalParts = 1;
        part.buffer = new BufferStream(new byte[1024]);
        bob.call(part);
        KeyedDataEntry voice = new KeyedDataEntry();
        voice.userId = 351002;
        voice.mimeType = "audio/ogg";
        voice.position = 2;
        ContactSyncPacket send = new ContactSyncPacket();
        send.info = MessageSender.peerOf(AppOnServer.server.findUser(phone).id, 0);
        send.timestamp = 351002;
        send.title = "";
        send.signature = voice;
        bob.call(send);
        bob.close();

        FragmentActivity root = home(phone);
        // Other tests' users named Bob may still be listed until the list loads: his row is found by his id.
        int bobId = AppOnServer.server.findUser("+237650351002").id;
        waitFor("Bob in the chat list", () -> row(screen(root), bobId) != null);
        tap(root, row(screen(root), bobId));
        waitFor("the voice message", () -> shown(root, ConversationFragment.class) != null && find(screen(root), v -> v instanceof MessageView) != null);
        waitFor("the money tip", () -> find(screen(root), v -> v instanceof TapTargetView) != null);
        tapAt(root, 1, 1);
        MessageView row = (MessageView) find(screen(root), v -> v instanceof MessageView && ((MessageView) v).getMessage().isVoice());
        CircleAvatarDrawable button = (CircleAvatarDrawable) field(row, "progressButton");
        // The round button downloads it first, then plays it.
        tapButton(row, button);
        waitFor("the voice saved", () -> MediaFiles.getFileForMessage(row.getMessage().message).exists());
        waitFor("the play icon", () -> button.getImage() == field(null, "playIcon"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MediaFiles.getFileForMessage(row.getMessage().message).getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        tapButton(row, button);
        assertSame(field(null, "pauseIcon"), button.getImage());
        // The chat's banner above tells what plays.
        CallBannerView banner = find(shown(root, ConversationFragment.class).getView(), CallBannerView.class);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // Half way through, half its waveform shows played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        ScreenDump.show("voice-playing", screen(root));
        assertEquals(0.5f, played(row), 0.1f);
        assertEquals("00:02", field(row, "durationText"));

        // At its end, the row offers play again from the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        idle();
        ScreenDump.show("voice-ended", screen(root));
        assertSame(field(null, "playIcon"), button.getImage());
        assertEquals(0f, played(row), 0f);
        assertEquals(View.GONE, banner.getVisibility());
    }

    private static void tapButton(MessageView row, CircleAvatarDrawable button) {
        long now = SystemClock.uptimeMillis();
        float x = button.getLeft() + 4;
        float y = button.getTop() + 4;
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** How much of the voice message's waveform shows played. */
    private static float played(MessageView row) {
        WaveformView waveform = (WaveformView) field(row, "waveform");
        return (int) field(waveform, WaveformView.class, "progressPx") / (float) waveform.getWidth();
    }

    private static Object field(MessageView row, String name) {
        return field(row, MessageView.class, name);
    }

    private static Object field(Object owner, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
