package app.username;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import com.cyvevo.ondjoss.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chat.message.User;
import app.settings.AppPreferences;

/** The username rules the screen applies before anything is sent. */
@RunWith(RobolectricTestRunner.class)
public class UsernamePresenterTest {

    private FakeView view;
    private UsernamePresenter presenter;

    @Before
    public void setUp() {
        User me = new User();
        me.id = 31;
        me.flags = 1;
        me.username = "alice";
        AppPreferences.getInstance().setCurrentUser(me);
        view = new FakeView();
        presenter = new UsernamePresenter(view);
    }

    private List<Integer> errorsFor(String text) {
        view.errors.clear();
        presenter.onInputChanged(text);
        return view.errors;
    }

    @Test
    public void typedNameIsCheckedAgainstTheRules() {
        assertEquals(List.of(R.string.username_must_start_with_a_letter), errorsFor("9lives"));
        assertEquals(List.of(R.string.invalid_username), errorsFor("a_"));
        assertEquals(List.of(R.string.too_short), errorsFor("@ab"));
        assertEquals(List.of(R.string.too_long), errorsFor("a" + "b".repeat(50)));
        assertEquals(0, view.progressShown);
    }

    @Test
    public void onlyAChangedValidNameWaitsForTheAvailabilityCheck() {
        assertTrue(errorsFor("@alice").isEmpty());
        assertEquals(0, view.progressShown);

        assertTrue(errorsFor("alice2").isEmpty());
        assertEquals(1, view.progressShown);
    }

    @Test
    public void submitShowsTheRuleAsADialogAndAcceptsAnEmptyName() {
        presenter.saveUsername("9lives");
        assertEquals(List.of(R.string.username_must_start_with_a_letter), view.confirms);
        assertTrue(view.errors.isEmpty());

        // The current name again sends nothing and only refreshes.
        presenter.saveUsername("@alice");
        assertEquals(1, view.refreshes);
        assertEquals(0, view.progressDialogs);
    }

    @Test
    public void linkPreviewDropsTheAt() {
        presenter.onUsernameTextChanged("@bob");
        assertTrue(view.link.endsWith("/u/bob"));
        presenter.onUsernameTextChanged("@");
        assertEquals(null, view.link);
    }

    static class FakeView implements UsernameView {
        final List<Integer> errors = new ArrayList<>();
        final List<Integer> confirms = new ArrayList<>();
        final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
        int progressShown;
        int progressDialogs;
        int refreshes;
        String link = "";

        FakeView() {
            lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        }

        @NonNull
        @Override
        public Lifecycle getLifecycle() {
            return lifecycle;
        }

        @Override public void showProgressDialog(Runnable onCancel) { progressDialogs++; }
        @Override public void showProgress() { progressShown++; }
        @Override public void hideProgress() { }
        @Override public void setUsername(String currentUsername) { }
        @Override public void dismissProgressDialog() { }
        @Override public void setLinkText(String link) { this.link = link; }
        @Override public void showError(int errorResId) { errors.add(errorResId); }
        @Override public boolean isHostFinishing() { return false; }
        @Override public void showError(String message) { }
        @Override public void dismissDialog() { }
        @Override public boolean isActive() { return true; }
        @Override public void hideLoading() { }
        @Override public void setLoadingState(boolean loadingState) { }
        @Override public void refresh() { refreshes++; }
        @Override public void showToast(String mess) { }
        @Override public void showDialog(boolean cancelable, int headerStringID, int messageStringID, int type, int typeID, int typeCancel, Runnable okRunnable, Object... args) { }
        @Override public void close() { }
        @Override public void showSnackbar(String mess) { }
        @Override public void showConfirm(boolean cancelable, int titleStringID, int messageStringID, int typeID, int typeCancel, Runnable okRunnable) { confirms.add(messageStringID); }
        @Override public void setTitleRes(int titleRes) { }
        @Override public void resetState() { }
        @Override public void showInfo(String message) { }
        @Override public void showErrorCode(int errorCode) { }
    }
}
