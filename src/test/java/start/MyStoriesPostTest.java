package start;

import static org.robolectric.Shadows.shadowOf;
import static start.Launch.clickable;
import static start.Launch.find;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.main.MainFragment;
import app.privolor.StoryComposerFragment;
import app.settings.AppPreferences;
import app.ui.FeedCardView;
import standin.server.AppOnServer;
import standin.server.StandInServer;
import standin.server.TestClient;
import ui.mystory.MyStoryFragment;

/** A story posted from My stories' "Add" tile, with an own story there at start (a process of its own). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyStoriesPostTest {

    /** Back from the composer, My stories shows the story just posted beside the one it held. */
    @Test
    public void postedStoryShowsOnMyStories() throws Exception {
        AppOnServer.signIn("+237650344001", "Ada");
        AppPreferences.getInstance().setRegistrationCompleted(true);
        TestClient ben = TestClient.signedIn(StandInServer.shared(), "+237650344002", "Ben");
        AppOnServer.call(StoriesTest.story(AppPreferences.getInstance().getCurrentUser().id, "old news"));
        FragmentActivity root = Launch.launch();
        waitFor("home", () -> shown(root, MainFragment.class) != null);
        root.findViewById(R.id.navigation_stories).performClick();
        waitFor("the own box", () -> StoriesTest.card(screen(root), "My story") != null);
        Launch.tap(root, StoriesTest.card(screen(root), "My story"));
        waitFor("my stories", () -> shown(root, MyStoryFragment.class) != null && StoriesTest.card(screen(root), "old news") != null);
        // The first tile adds to the story.
        Launch.tap(root, find(shown(root, MyStoryFragment.class).requireView(), v -> v instanceof FeedCardView && v.isShown()));
        clickable(ScreenDump.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Text")).performClick();
        waitFor("the composer", () -> shown(root, StoryComposerFragment.class) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((EditText) find(screen(root), v -> v instanceof EditText && v.isShown())).setText("fresh news");
        StoriesTest.tap(root, root.findViewById(R.id.text_fragment_send_btn));
        waitFor("the story at the server", () -> StoriesTest.storyOf(ben) != null && "fresh news".equals(StoriesTest.storyOf(ben).text));
        root.getOnBackPressedDispatcher().onBackPressed();
        waitFor("both on my stories", () -> shown(root, MyStoryFragment.class) != null
                && StoriesTest.card(screen(root), "fresh news") != null && StoriesTest.card(screen(root), "old news") != null);
        ScreenDump.show("my-stories-posted", screen(root));
    }
}
