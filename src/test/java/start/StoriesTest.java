package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.clickable;
import static start.Launch.find;
import static start.Launch.home;
import static start.Launch.image;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.touch;
import static start.Launch.waitFor;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.TextInputDialog;
import com.cyvevo.ondjoss.components.ttv.TapTargetView;
import com.cyvevo.ondjoss.ui.main.stories.show.StoryViewerFragment;
import com.cyvevo.ondjoss.widget.FAB;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;

import app.main.MainFragment;
import app.privolor.StoryComposerFragment;
import app.selection.SelectionFragment;
import app.settings.AppPreferences;
import app.ui.CheckableRowView;
import audio.AudioPlayer;
import app.ui.FeedCardView;

import app.session.MessageSender;
import app.stories.ShareSelectFragment;
import app.story.EmptyBox;
import app.story.LongListBox;
import app.util.Utils;
import messages.MessageRange;
import net.tl.FileLocation;
import protocol.GroupBasePacket;
import protocol.IdVector;
import protocol.ProfilePacket;
import ui.mystory.MyStoryFragment;
import standin.server.AppOnServer;
import standin.server.StandInServer;
import standin.server.TestClient;

/** The stories tab and the stories of the user and two contacts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoriesTest {

    /** A contact's story posted while the program runs shows on the tab; once deleted it goes. */
    @Test
    public void contactsStoryComesAndGoes() throws Exception {
        FragmentActivity root = home("+237650028001");
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650028002", "Bob");
        root.findViewById(R.id.navigation_stories).performClick();
        Launch.idle();
        long id = postStory(bob, "hi from Bob");
        waitFor("Bob's story on the tab", () -> ScreenDump.texts(screen(root)).contains("Bob"));
        ScreenDump.show("stories-bob", screen(root));
        IdVector delete = new IdVector();
        delete.ids.add(id);
        delete.peer = MessageSender.peerOf(0, bob.user.id);
        delete.enabled = true;
        assertTrue(((MessageRange) bob.call(delete)).limit == 1);
        waitFor("Bob's story gone", () -> !ScreenDump.texts(screen(root)).contains("Bob"));
    }

    /** A text story sent by a tap on the composer's send button, in the background and font chosen; an empty one is refused. */
    @Test
    public void textStorySentByATap() throws Exception {
        FragmentActivity root = home("+237650028003");
        TestClient carl = TestClient.signedIn(StandInServer.shared(), "+237650028004", "Carl");
        root.findViewById(R.id.navigation_stories).performClick();
        Launch.idle();
        find(screen(root), v -> v instanceof FAB && v.isShown()).performClick();
        Launch.idle();
        clickable(ScreenDump.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Text")).performClick();
        waitFor("the composer", () -> shown(root, StoryComposerFragment.class) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View send = root.findViewById(R.id.text_fragment_send_btn);
        tap(root, send);
        assertEquals(root.getString(R.string.cant_send_empty_message), ShadowToast.getTextOfLatestToast());
        root.findViewById(R.id.font_change_btn).performClick();
        root.findViewById(R.id.text_bg_change_button).performClick();
        ((EditText) find(screen(root), v -> v instanceof EditText && v.isShown())).setText("a sunny day");
        ScreenDump.show("story-text", screen(root));
        tap(root, send);
        waitFor("the story at the server", () -> storyOf(carl) != null);
        GroupBasePacket story = storyOf(carl);
        assertEquals("a sunny day", story.text);
        assertEquals(1, story.fontIdx);
        assertTrue(story.backgroundColor != 0);
        // Back on the tab, the story shows under the user's own box.
        waitFor("the own story on the tab", () -> {
            if (shown(root, StoryComposerFragment.class) != null) {
                // The composer may take a back press for its own panel first.
                root.getOnBackPressedDispatcher().onBackPressed();
                return false;
            }
            return ScreenDump.texts(screen(root)).contains("a sunny day");
        });
        ScreenDump.show("stories-own", screen(root));
    }

    /** A photo picked from a gallery album in the composer goes out as a story, which a contact gets. */
    @Test
    public void galleryPhotoBecomesAStory() throws Exception {
        String picture = image("green.png", Color.GREEN);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        FragmentActivity root = home("+237650028007");
        TestClient eve = TestClient.signedIn(StandInServer.shared(), "+237650028008", "Eve");
        root.findViewById(R.id.navigation_stories).performClick();
        Launch.idle();
        find(screen(root), v -> v instanceof FAB && v.isShown()).performClick();
        Launch.idle();
        clickable(ScreenDump.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), root.getString(R.string.camera))).performClick();
        waitFor("the composer", () -> shown(root, StoryComposerFragment.class) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ScreenDump.show("story-camera", screen(root));
        root.findViewById(R.id.gallery_button).performClick();
        waitFor("the albums", () -> ScreenDump.find(screen(root), "Pictures") != null);
        tap(root, ScreenDump.find(screen(root), "Pictures"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup grid = (ViewGroup) shown(root, SelectionFragment.class).getRecyclerView();
        // Held, the picture is picked; the tick sends it.
        find(grid.getChildAt(0), View::isLongClickable).performLongClick();
        Launch.idle();
        ScreenDump.show("story-gallery-picked", screen(root));
        find(screen(root), v -> v instanceof FAB && v.isShown()).performClick();
        Launch.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ArrayList<View> send = new ArrayList<>();
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(root.getWindowManager())).getViews()) {
            window.findViewsWithText(send, root.getString(R.string.send), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        }
        ScreenDump.show("story-gallery-editor", send.get(0).getRootView());
        send.get(0).performClick();
        waitFor("the photo story at the server", () -> storyOf(eve) != null);
        GroupBasePacket story = storyOf(eve);
        assertEquals(picture, new String(AppOnServer.server.uploadedFile(((FileLocation) story.media).userId), StandardCharsets.ISO_8859_1));
    }

    /** Text shared into the program, with the picker's "My story" row chosen, becomes a story. */
    @Test
    public void sharedTextBecomesAStory() throws Exception {
        home("+237650028012");
        TestClient fay = TestClient.signedIn(StandInServer.shared(), "+237650028013", "Fay");
        FragmentActivity root = Launch.open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words"));
        waitFor("the picker", () -> shown(root, ShareSelectFragment.class) != null && myStoryRow(root) != null);
        ScreenDump.show("share-story-picker", screen(root));
        tap(root, myStoryRow(root));
        clickable(ScreenDump.find(screen(root), "1")).performClick();
        Launch.idle();
        // The composer opens with the text; a tap on its send button posts it.
        waitFor("the composer", () -> shown(root, StoryComposerFragment.class) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A tip on the story privacy covers the composer: a tap beside it closes it.
        if (find(screen(root), v -> v instanceof TapTargetView) != null) {
            tap(root, screen(root));
        }
        ScreenDump.show("share-story-composer", screen(root));
        tap(root, root.findViewById(R.id.text_fragment_send_btn));
        waitFor("the story at the server", () -> storyOf(fay) != null);
        assertEquals("shared words", storyOf(fay).text);
    }

    /** A voice story is recorded while the composer's button is held, and sent on release. */
    @Test
    public void voiceStoryRecordedByHolding() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        FragmentActivity root = home("+237650028014");
        TestClient gus = TestClient.signedIn(StandInServer.shared(), "+237650028015", "Gus");
        root.findViewById(R.id.navigation_stories).performClick();
        Launch.idle();
        find(screen(root), v -> v instanceof FAB && v.isShown()).performClick();
        Launch.idle();
        clickable(ScreenDump.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), root.getString(R.string.audio))).performClick();
        waitFor("the composer", () -> shown(root, StoryComposerFragment.class) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A tip on the music button covers the composer: a tap beside it closes it.
        if (find(screen(root), v -> v instanceof TapTargetView) != null) {
            tap(root, screen(root));
        }
        View send = root.findViewById(R.id.text_fragment_send_btn);
        int[] at = new int[2];
        send.getLocationInWindow(at);
        float x = at[0] + send.getWidth() / 2f;
        float y = at[1] + send.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        screen(root).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        Launch.idle();
        ScreenDump.show("story-recording", screen(root));
        assertTrue("recording", AudioPlayer.getInstance().isRecording());
        // The device's recorder writes the sound to the file the program named.
        java.lang.reflect.Field file = AudioPlayer.class.getDeclaredField("recordingFile");
        file.setAccessible(true);
        Files.write(((File) file.get(AudioPlayer.getInstance())).toPath(), "a voice".getBytes(StandardCharsets.ISO_8859_1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        screen(root).dispatchTouchEvent(MotionEvent.obtain(now, now + 1500, MotionEvent.ACTION_UP, x, y, 0));
        Launch.idle();
        waitFor("the voice story at the server", () -> storyOf(gus) != null);
        GroupBasePacket story = storyOf(gus);
        assertEquals("a voice", new String(AppOnServer.server.uploadedFile(story.media.userId), StandardCharsets.ISO_8859_1));
    }

    /** A song from the device trimmed into an audio story, with a caption typed in the trimmer; twice. */
    @Test
    @Config(shadows = DeviceExtractor.class)
    public void musicStoriesTakeTheirCaptions() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // The device's MP3 decoder and AAC encoder: here they hand the samples through.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "drums.mp3");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.TITLE, "Drum loop");
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        values.put(MediaStore.Audio.Media.DURATION, 2000);
        byte[] sound = new byte[32000];
        for (int i = 0; i < sound.length; i++) {
            sound[i] = (byte) (i * 7);
        }
        Launch.store(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, out -> out.write(sound));
        FragmentActivity root = home("+237650540020");
        TestClient hal = TestClient.signedIn(StandInServer.shared(), "+237650540021", "Hal");
        root.findViewById(R.id.navigation_stories).performClick();
        Launch.idle();
        for (String caption : new String[]{"morning drums", "evening drums"}) {
            find(screen(root), v -> v instanceof FAB && v.isShown()).performClick();
            Launch.idle();
            clickable(ScreenDump.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), root.getString(R.string.audio))).performClick();
            waitFor("the composer", () -> shown(root, StoryComposerFragment.class) != null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (find(screen(root), v -> v instanceof TapTargetView) != null) {
                tap(root, screen(root));
            }
            root.findViewById(R.id.audio_music_picker_button).performClick();
            waitFor("the song", () -> ScreenDump.find(screen(root), "Drum loop") != null);
            clickable(ScreenDump.find(screen(root), "Drum loop")).performClick();
            waitFor("the song loaded in the trimmer", () -> ScreenDump.texts(screen(root)).stream().anyMatch(t -> t.contains(" Hz")));
            find(screen(root), v -> v instanceof EditText && root.getString(R.string.add_caption).contentEquals(((EditText) v).getHint())).performClick();
            Launch.idle();
            TextInputDialog dialog = (TextInputDialog) ShadowDialog.getLatestDialog();
            dialog.getInput().setText(caption);
            dialog.getConfirmButton().performClick();
            Launch.idle();
            ScreenDump.show("music-story-trimmer", screen(root));
            clickable(ScreenDump.find(screen(root), root.getString(R.string.add_to_my_story))).performClick();
            waitFor("the story with its caption at the server", () -> storyOf(hal) != null && caption.equals(storyOf(hal).media.title));
        }
    }

    /** The device's media extractor: a file holds one track of 8 kHz mono sound. */
    @Implements(MediaExtractor.class)
    public static class DeviceExtractor extends ShadowMediaExtractor {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            try {
                addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/mpeg", 8000, 1), Files.readAllBytes(new File(path).toPath()));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            super.setDataSource(path);
        }
    }

    /** The newest story of the signed-in user that this other user gets from the server, or null. */
    static GroupBasePacket storyOf(TestClient viewer) {
        GroupBasePacket found = null;
        for (protocol.Message story : viewer.call(new EmptyBox()).entries) {
            if (story.fromId == AppPreferences.getInstance().getCurrentUser().id && (found == null || story.id > found.id)) {
                found = (GroupBasePacket) story;
            }
        }
        return found;
    }

    /** A story of this client's user (a text on its own UserPeer); its id. */
    private static long postStory(TestClient client, String text) {
        return client.call(story(client.user.id, text)).id;
    }

    static ProfilePacket story(int userId, String text) {
        ProfilePacket story = new ProfilePacket();
        story.name = text;
        story.details = MessageSender.peerOf(0, userId);
        story.sequence = Utils.random.nextLong();
        return story;
    }

    /** The picker draws its rows itself: its "My story" row. */
    private static View myStoryRow(FragmentActivity root) {
        return find(screen(root), v -> v instanceof CheckableRowView && ((CheckableRowView) v).getOptData().isPresent()
                && ((CheckableRowView) v).getData().getTitle().contains(root.getString(R.string.my_story)));
    }

    /** The story card that shows this text. */
    static View card(View root, String text) {
        return find(root, v -> v instanceof FeedCardView && v.isShown() && ScreenDump.texts(v).contains(text));
    }

    /** A real touch (down and up) at the view's centre. */
    static void tap(FragmentActivity activity, View view) {
        touch(activity, view, 50);
    }
}
