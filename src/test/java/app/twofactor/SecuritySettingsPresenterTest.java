package app.twofactor;

import static org.junit.Assert.assertArrayEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.AppOnServer;
import standin.server.AppOnServer.RecordingView;

/** Two-factor set-up through its presenter against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SecuritySettingsPresenterTest {

    private final RecordingView<SecuritySettingsView> view = new RecordingView<>(SecuritySettingsView.class);

    @After
    public void signOut() {
        view.destroy();
        AppOnServer.signOut();
    }

    private void statusIs(boolean on) {
        view.calls.remove("setTfaChecked");
        new SecuritySettingsPresenter(view.view, null).loadStatus();
        AppOnServer.waitFor(() -> view.calls.containsKey("setTfaChecked"));
        assertArrayEquals(new Object[]{on}, view.calls.get("setTfaChecked"));
    }

    @Test
    public void recoveryPhoneTurnsTwoFactorOnAndDisablingTurnsItOff() throws Exception {
        AppOnServer.signIn("+237650940001", "Me");
        view.resumed();
        SecuritySettingsPresenter presenter = new SecuritySettingsPresenter(view.view, null);
        statusIs(false);

        presenter.onDialogItemSelected(1, new CharSequence[]{"+237650940009", "", "CM"});
        presenter.onDialogItemSelected(3, new CharSequence[]{"backup@example.com"});
        AppOnServer.waitFor(() -> view.calls.containsKey("showConfirm"));
        statusIs(true);

        view.calls.remove("showConfirm");
        presenter.onDisableChoice(0);
        ((Runnable) view.calls.get("showConfirm")[5]).run();
        AppOnServer.waitFor(() -> !presenter.isRequestInFlight());
        statusIs(false);
    }
}
