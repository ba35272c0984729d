package start;

import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.touch;
import static start.Launch.waitFor;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.main.MainFragment;
import app.settings.AppPreferences;
import standin.server.AppOnServer;
import standin.server.StandInServer;
import standin.server.TestClient;
import ui.mystory.MyStoryFragment;

/** My stories, with the own stories there when the program starts (a process of its own). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyStoriesTest {

    /** On My stories two stories are chosen by a long press and a tap, then deleted from the selection's menu. */
    @Test
    public void myStoriesSelectedAndDeleted() throws Exception {
        AppOnServer.signIn("+237650028005", "Ada");
        AppPreferences.getInstance().setRegistrationCompleted(true);
        TestClient dan = TestClient.signedIn(StandInServer.shared(), "+237650028006", "Dan");
        AppOnServer.call(StoriesTest.story(AppPreferences.getInstance().getCurrentUser().id, "first light"));
        AppOnServer.call(StoriesTest.story(AppPreferences.getInstance().getCurrentUser().id, "second light"));
        FragmentActivity root = Launch.launch();
        waitFor("home", () -> shown(root, MainFragment.class) != null);
        root.findViewById(R.id.navigation_stories).performClick();
        waitFor("the own box", () -> StoriesTest.card(screen(root), "My story") != null);
        StoriesTest.tap(root, StoriesTest.card(screen(root), "My story"));
        waitFor("my stories", () -> shown(root, MyStoryFragment.class) != null && StoriesTest.card(screen(root), "first light") != null);
        touch(root, StoriesTest.card(screen(root), "first light"), 1000);
        StoriesTest.tap(root, StoriesTest.card(screen(root), "second light"));
        ScreenDump.show("my-stories-selected", screen(root));
        ArrayList<View> delete = new ArrayList<>();
        screen(root).findViewsWithText(delete, root.getString(R.string.delete), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        delete.get(0).performClick();
        Launch.idle();
        ScreenDump.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), root.getString(R.string.remove)).performClick();
        waitFor("both deleted at the server", () -> StoriesTest.storyOf(dan) == null);
        waitFor("both gone from my stories", () -> StoriesTest.card(screen(root), "first light") == null && StoriesTest.card(screen(root), "second light") == null);
    }
}
