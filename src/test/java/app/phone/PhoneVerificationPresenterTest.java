package app.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.countrypicker.Country;
import app.settings.AppPreferences;
import standin.server.AppOnServer;
import standin.server.StandInServer;

/** Sign-in by phone number through the presenter, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PhoneVerificationPresenterTest {

    private static StandInServer server;

    private FakeView view;
    private PhoneVerificationPresenter<PhoneVerificationView> presenter;

    @Before
    public void connect() throws Exception {
        // One server for the process: the app's transport keeps its one connection across test classes.
        AppOnServer.connect();
        server = AppOnServer.server;
        view = new FakeView();
        presenter = new PhoneVerificationPresenter<>(view);
        presenter.onResult(1, -1, countryResult());
    }

    private static android.os.Bundle countryResult() {
        android.os.Bundle data = new android.os.Bundle();
        data.putParcelable("country.picker", new Country("Cameroon", "CM", 237));
        return data;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    @Test
    public void newNumberGetsCodeThenGoesToProfileSetup() {
        presenter.onContinue("650 100 001");
        waitFor(() -> view.calls.contains("onCodeSent"));
        assertEquals("+237650100001", view.codeSentTo);

        presenter.onCodeEntered(server.lastCode("237650100001"));
        waitFor(() -> view.calls.contains("showTermsDialog"));
        assertNotNull(AppPreferences.getInstance().getCurrentUser());
        assertEquals("+237650100001", AppPreferences.getInstance().getCurrentUser().e164Phone);
    }

    @Test
    public void wrongCodeIsShownAsInvalid() {
        presenter.onContinue("650 100 002");
        waitFor(() -> view.calls.contains("onCodeSent"));
        String code = server.lastCode("237650100002");
        String wrong = code.equals("000000") ? "111111" : "000000";

        presenter.onCodeEntered(wrong);
        waitFor(() -> view.calls.contains("showInvalidCode"));
    }

    @Test
    public void tooShortNumberIsAPhoneError() {
        presenter.onContinue("12");
        waitFor(() -> view.calls.contains("showPhoneError"));
    }

    static class FakeView implements PhoneVerificationView {
        final List<String> calls = new ArrayList<>();
        final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
        String codeSentTo;

        FakeView() {
            lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        }

        @NonNull
        @Override
        public Lifecycle getLifecycle() {
            return lifecycle;
        }

        @Override public void openCountryPicker() { calls.add("openCountryPicker"); }
        @Override public void hideLoading() { calls.add("hideLoading"); }
        @Override public void showPhoneError() { calls.add("showPhoneError"); }
        @Override public void startPhoneVerification(String phoneNumber, PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks) { calls.add("startPhoneVerification"); }
        @Override public void openTwoFactor(String message) { calls.add("openTwoFactor"); }
        @Override public void runOnMainThread(Runnable task) { task.run(); }
        @Override public void signInWithCredential(String code, String phoneNumber, OnCompleteListener<Object> listener) { calls.add("signInWithCredential"); }
        @Override public void hideKeyboard() { calls.add("hideKeyboard"); }
        @Override public void setProgressVisible(boolean visible) { calls.add("setProgressVisible"); }
        @Override public void onCodeSent(String phone, boolean registered, int timeout) { calls.add("onCodeSent"); codeSentTo = phone; }
        @Override public void clearCodeInput() { calls.add("clearCodeInput"); }
        @Override public void showTermsDialog() { calls.add("showTermsDialog"); }
        @Override public void showInvalidCode() { calls.add("showInvalidCode"); }
        @Override public void showRetryDelay(int time) { calls.add("showRetryDelay"); }
        @Override public void onVerificationFailed() { calls.add("onVerificationFailed"); }
        @Override public void cancelCountdown() { calls.add("cancelCountdown"); }
        @Override public void setCountry(Country country) { calls.add("setCountry"); }
        @Override public void restartCountdown(int duration) { calls.add("restartCountdown"); }
        @Override public void openHome() { calls.add("openHome"); }
        @Override public boolean isHostFinishing() { return false; }
        @Override public void showError(String message) { }
        @Override public void dismissDialog() { }
        @Override public boolean isActive() { return true; }
        @Override public void setLoadingState(boolean loadingState) { }
        @Override public void refresh() { }
        @Override public void showToast(String mess) { }
        @Override public void showDialog(boolean cancelable, int headerStringID, int messageStringID, int type, int typeID, int typeCancel, Runnable okRunnable, Object... args) { }
        @Override public void close() { }
        @Override public void showSnackbar(String mess) { }
        @Override public void showConfirm(boolean cancelable, int titleStringID, int messageStringID, int typeID, int typeCancel, Runnable okRunnable) { }
        @Override public void setTitleRes(int titleRes) { }
        @Override public void resetState() { calls.add("resetState"); }
        @Override public void showInfo(String message) { }
        @Override public void showErrorCode(int errorCode) { }
    }
}
