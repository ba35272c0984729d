package app.username;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyvevo.ondjoss.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.settings.AppPreferences;
import app.wire.Note;
import standin.server.AppOnServer;
import standin.server.AppOnServer.RecordingView;
import standin.server.TestClient;

/** The user name screen's presenter checking and saving against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UsernameOnServerTest {

    private final RecordingView<UsernameView> view = new RecordingView<>(UsernameView.class);
    private UsernamePresenter presenter;

    @After
    public void signOut() {
        view.destroy();
        AppOnServer.signOut();
    }

    /** Types the name and lets the debounced availability check run and answer. */
    private void type(String name) {
        view.calls.clear();
        presenter.onInputChanged(name);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AppOnServer.waitFor(() -> view.calls.containsKey("hideProgress"));
    }

    @Test
    public void freeNameIsAvailableThenSavedAndATakenOneIsRefused() throws Exception {
        AppOnServer.signIn("+237650910001", "Me");
        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650920001", "Bob")) {
            Note taken = new Note();
            taken.text = "bobby";
            bob.call(taken);
        }
        presenter = new UsernamePresenter(view.resumed());

        type("Bobby");
        assertArrayEquals(new Object[]{R.string.username_already_taken}, view.calls.get("showError"));

        type("alice");
        // A free name clears the error the taken one left.
        assertArrayEquals(new Object[]{0}, view.calls.get("showError"));
        view.calls.clear();
        presenter.saveUsername("@alice");
        AppOnServer.waitFor(() -> view.calls.containsKey("refresh"));
        assertEquals("alice", AppOnServer.server.findUser("+237650910001").username);
        assertEquals("alice", AppPreferences.getInstance().getCurrentUser().username);
    }
}
