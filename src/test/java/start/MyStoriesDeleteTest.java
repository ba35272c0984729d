package start;

import static org.robolectric.Shadows.shadowOf;
import static start.Launch.clickable;
import static start.Launch.find;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.touch;
import static start.Launch.waitFor;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;

import java.time.Duration;
import java.util.ArrayList;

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

/** A story posted from My stories and deleted there at once (a process of its own). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyStoriesDeleteTest {

    /** Back from the composer, the story just posted is chosen and deleted from the selection's menu: its card goes. */
    @Test
    public void postedStoryDeletedFromMyStories() throws Exception {
        AppOnServer.signIn("+237650346001", "Ada");
        AppPreferences.getInstance().setRegistrationCompleted(true);
        TestClient ben = TestClient.signedIn(StandInServer.shared(), "+237650346002", "Ben");
        AppOnServer.call(StoriesTest.story(AppPreferences.getInstance().getCurrentUser().id, "old news"));
        FragmentActivity root = Launch.launch();
        waitFor("home", () -> shown(root, MainFragment.class) != null);
        root.findViewById(R.id.navigation_stories).performClick();
        waitFor("the own box", () -> StoriesTest.card(screen(root), "My story") != null);
        Launch.tap(root, StoriesTest.card(screen(root), "My story"));
        waitFor("my stories", () -> shown(root, MyStoryFragment.class) != null && StoriesTest.card(screen(root), "old news") != null);
        Launch.tap(root, find(shown(root, MyStoryFragment.class).requireView(), v -> v instanceof FeedCardView && v.isShown()));
        clickable(ScreenDump.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Text")).performClick();
        waitFor("the composer", () -> shown(root, StoryComposerFragment.class) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((EditText) find(screen(root), v -> v instanceof EditText && v.isShown())).setText("fresh news");
        StoriesTest.tap(root, root.findViewById(R.id.text_fragment_send_btn));
        waitFor("the story at the server", () -> StoriesTest.storyOf(ben) != null && "fresh news".equals(StoriesTest.storyOf(ben).text));
        root.getOnBackPressedDispatcher().onBackPressed();
        waitFor("the new card", () -> shown(root, MyStoryFragment.class) != null && StoriesTest.card(screen(root), "fresh news") != null);
        touch(root, StoriesTest.card(screen(root), "fresh news"), 1000);
        ArrayList<View> delete = new ArrayList<>();
        screen(root).findViewsWithText(delete, root.getString(R.string.delete), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        delete.get(0).performClick();
        Launch.idle();
        ScreenDump.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), root.getString(R.string.remove)).performClick();
        waitFor("deleted at the server", () -> StoriesTest.storyOf(ben) == null || "old news".equals(StoriesTest.storyOf(ben).text));
        waitFor("its card gone", () -> StoriesTest.card(screen(root), "fresh news") == null && StoriesTest.card(screen(root), "old news") != null);
    }
}
