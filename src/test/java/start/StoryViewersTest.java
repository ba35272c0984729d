package start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.clickable;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.ui.main.stories.show.StoryViewerFragment;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import app.main.MainFragment;
import app.session.MessageSender;
import app.settings.AppPreferences;
import app.story.LongListBox;
import app.util.Utils;
import protocol.ProfilePacket;
import standin.server.AppOnServer;
import standin.server.StandInServer;
import standin.server.TestClient;

/** Who saw and who answered an own story, seen at start (a process of its own). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoryViewersTest {

    /** The eye on an own story seen by two contacts lists them; its replies are listed on theirs. */
    @Test
    public void viewersAndRepliersOfAnOwnStory() throws Exception {
        AppOnServer.signIn("+237650028009", "Ada");
        AppPreferences.getInstance().setRegistrationCompleted(true);
        int ada = AppPreferences.getInstance().getCurrentUser().id;
        long id = AppOnServer.call(StoriesTest.story(ada, "the view")).id;
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650028010", "Bob");
        TestClient carl = TestClient.signedIn(StandInServer.shared(), "+237650028011", "Carl");
        for (TestClient viewer : new TestClient[]{bob, carl}) {
            LongListBox seen = new LongListBox();
            seen.ids.add(id);
            viewer.call(seen);
        }
        ProfilePacket reply = new ProfilePacket();
        reply.name = "lovely";
        reply.details = MessageSender.peerOf(ada, 0);
        reply.flags = 2;
        reply.time = id;
        reply.sequence = Utils.random.nextLong();
        bob.call(reply);
        FragmentActivity root = Launch.launch();
        waitFor("home", () -> shown(root, MainFragment.class) != null);
        root.findViewById(R.id.navigation_stories).performClick();
        waitFor("the own box", () -> StoriesTest.card(screen(root), "My story") != null);
        StoriesTest.tap(root, StoriesTest.card(screen(root), "My story"));
        waitFor("my stories", () -> StoriesTest.card(screen(root), "the view") != null);
        // The story plays frame by frame, as on a device (unpaused, one idle plays it to its end).
        ShadowChoreographer.setPaused(true);
        StoriesTest.tap(root, StoriesTest.card(screen(root), "the view"));
        framesUntil("the viewer", () -> shown(root, StoryViewerFragment.class) != null
                && ScreenDump.find(shown(root, StoryViewerFragment.class).requireView(), "2") != null);
        View viewer = shown(root, StoryViewerFragment.class).requireView();
        ScreenDump.show("story-own", viewer);
        clickable(ScreenDump.find(viewer, "2")).performClick();
        framesUntil("Bob and Carl in the sheet", () -> ShadowDialog.getLatestDialog() != null
                && ScreenDump.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).containsAll(List.of("Bob", "Carl")));
        ScreenDump.show("story-viewers", ShadowDialog.getLatestDialog().getWindow().getDecorView());
        ShadowDialog.getLatestDialog().dismiss();
        framesUntil("the sheet closed", () -> ScreenDump.find(viewer, "1") != null);
        clickable(ScreenDump.find(viewer, "1")).performClick();
        framesUntil("Bob among the repliers", () -> {
            List<String> texts = ScreenDump.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            return texts.contains("Bob") && !texts.contains("Carl");
        });
    }

    /** Plays frames (16 ms each) until done, at most a story's first 2.5 s. */
    private static void framesUntil(String what, BooleanSupplier done) throws InterruptedException {
        for (int frame = 0; !done.getAsBoolean(); frame++) {
            assertTrue("timed out waiting for " + what, frame < 150);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(30);
        }
    }
}
