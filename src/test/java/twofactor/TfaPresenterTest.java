package twofactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import com.cyvevo.ondjoss.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.settings.AppPreferences;
import app.wire.QuadTextValue;
import auth.requests.AuthResult;
import auth.requests.ResendCodeRequest;
import rpc.RpcError;
import sessionmanager.NetworkManager;
import standin.server.AppOnServer;
import standin.server.StandInServer;
import standin.server.TestClient;

/** Sign-in of an account with a two-factor password set on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TfaPresenterTest {

    private static int nextPhone;

    private StandInServer server;
    private String phone;
    private FakeView view;
    private TfaPresenter presenter;

    @Before
    public void signInUpToThePassword() throws Exception {
        // Connected (as someone else) first; the account with the password signs in after.
        AppOnServer.signIn("+2376504200" + String.format("%02d", nextPhone), "Someone");
        AppOnServer.signOut();
        server = AppOnServer.server;

        // The account exists and has a password; signing in with the code then asks for it.
        phone = "+2376504100" + String.format("%02d", nextPhone++);
        TestClient.signedIn(server, phone, "Tfa").close();
        server.setPassword(phone, "secret");
        ResendCodeRequest codeRequest = new ResendCodeRequest();
        codeRequest.phone = phone;
        AuthResult sent = AppOnServer.call(codeRequest);
        QuadTextValue signIn = new QuadTextValue();
        signIn.first = phone;
        signIn.second = "CM";
        signIn.third = sent.codeHash;
        signIn.fourth = server.lastCode(phone);
        AtomicReference<RpcError> error = new AtomicReference<>();
        NetworkManager.getInstance().sendRequest(signIn, (user, e) -> error.set(e));
        AppOnServer.waitFor(() -> error.get() != null);
        assertEquals("TFA", error.get().errorMessage);

        view = new FakeView();
        presenter = new TfaPresenter(view, null, error.get().errorMessage);
        presenter.initialize();
        assertEquals(List.of("showPasswordStep"), view.calls);
    }

    @After
    public void signOut() {
        AppOnServer.signOut();
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneSignsIn() {
        presenter.submitCode(1, "guess");
        AppOnServer.waitFor(() -> view.errorCodes.contains(R.string.invalid_password));
        assertNull(AppPreferences.getInstance().getCurrentUser());

        presenter.submitCode(1, "secret");
        AppOnServer.waitFor(() -> view.calls.contains("openNextScreen"));
        assertEquals(server.findUser(phone).id, AppPreferences.getInstance().getCurrentUser().id);
        assertTrue(AppPreferences.getInstance().isRegistrationCompleted());
    }

    @Test
    public void recoveryCodeSignsInInsteadOfThePassword() {
        presenter.sendVerificationCode();
        AppOnServer.waitFor(() -> view.calls.contains("showCodeStep"));
        String code = server.lastCode(phone);
        String wrong = code.equals("000000") ? "111111" : "000000";

        presenter.submitCode(3, wrong);
        AppOnServer.waitFor(() -> view.errorCodes.contains(R.string.invalid_code));
        presenter.submitCode(3, code);
        AppOnServer.waitFor(() -> view.calls.contains("openNextScreen"));
        assertEquals(server.findUser(phone).id, AppPreferences.getInstance().getCurrentUser().id);
    }

    static class FakeView implements TfaView {
        final List<String> calls = new ArrayList<>();
        final List<Integer> errorCodes = new ArrayList<>();
        final LifecycleRegistry lifecycle = new LifecycleRegistry(this);

        FakeView() {
            lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        }

        @NonNull
        @Override
        public Lifecycle getLifecycle() {
            return lifecycle;
        }

        @Override public void showProgress(boolean visible) { }
        @Override public void showCodeStep() { calls.add("showCodeStep"); }
        @Override public void showPasswordStep() { calls.add("showPasswordStep"); }
        @Override public void openNextScreen() { calls.add("openNextScreen"); }
        @Override public boolean isHostFinishing() { return false; }
        @Override public void showError(String message) { }
        @Override public void dismissDialog() { }
        @Override public boolean isActive() { return true; }
        @Override public void hideLoading() { }
        @Override public void setLoadingState(boolean loadingState) { }
        @Override public void refresh() { calls.add("refresh"); }
        @Override public void showToast(String mess) { }
        @Override public void showDialog(boolean cancelable, int headerStringID, int messageStringID, int type, int typeID, int typeCancel, Runnable okRunnable, Object... args) { }
        @Override public void close() { }
        @Override public void showSnackbar(String mess) { calls.add("showSnackbar " + mess); }
        @Override public void showConfirm(boolean cancelable, int titleStringID, int messageStringID, int typeID, int typeCancel, Runnable okRunnable) { }
        @Override public void setTitleRes(int titleRes) { }
        @Override public void resetState() { }
        @Override public void showInfo(String message) { }
        @Override public void showErrorCode(int errorCode) { errorCodes.add(errorCode); }
    }
}
