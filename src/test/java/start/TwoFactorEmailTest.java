package start;

import static org.junit.Assert.assertEquals;
import static start.Launch.click;
import static start.Launch.find;
import static start.Launch.home;
import static start.Launch.idle;
import static start.Launch.launch;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.main.MainFragment;
import app.phone.PhoneCodeFragment;
import app.phone.PhoneVerificationFragment;
import app.security.SecurityFragment;
import app.twofactor.TwoFactorSetupFragment;
import app.wire.FlaggedTexts;
import auth.requests.PhoneCheckRequest;
import standin.server.StandInServer;
import standin.server.TestClient;
import twofactor.TfaHostFragment;

/** Two-factor set-up with a hint and a recovery e-mail verified by its code; the hint shows at the next sign-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwoFactorEmailTest {

    /** The code the server sent to this e-mail, from its log. */
    private static String emailCode(StandInServer server, String email) {
        String code = null;
        for (String line : server.getLog()) {
            if (line.startsWith("code for " + email + ": ")) {
                code = line.substring(line.lastIndexOf(' ') + 1);
            }
        }
        return code;
    }

    /** The hint the field draws inside itself (getHint answers its layout's label). */
    private static Object ownHint(View field) throws Exception {
        Field hint = TextView.class.getDeclaredField("mHint");
        hint.setAccessible(true);
        return hint.get(field);
    }

    private static EditText[] fields(FragmentActivity root) {
        return SettingsTest.fields(shown(root, TwoFactorSetupFragment.class).getView());
    }

    @Test
    public void passwordHintAndVerifiedEmailAreSavedAndTheHintShowsAtSignIn() throws Exception {
        String phone = "+237650550010";
        String email = "ada@mail.cm";
        StandInServer server = StandInServer.shared();
        FragmentActivity root = home(phone);
        int me = server.findUser(phone).id;
        SettingsTest.row(SettingsTest.settings(root), root.getString(R.string.security));
        waitFor("the security screen", () -> shown(root, SecurityFragment.class) != null);
        idle();
        View security = shown(root, SecurityFragment.class).getView();
        SecurityPinTest.tapRow(security, find(security, RecyclerView.class).getAdapter().getItemCount() - 1);
        waitFor("the two-step overview", () -> shown(root, TwoFactorSetupFragment.class) != null
                && ScreenDump.find(screen(root), root.getString(R.string.enable)) != null);
        click(root, root.getString(R.string.enable));
        waitFor("the password step", () -> ScreenDump.find(screen(root), root.getString(R.string.set_password)) != null);
        fields(root)[0].setText("s3cret!");
        fields(root)[1].setText("s3cret!");
        fields(root)[2].setText("my cat");
        click(root, root.getString(R.string.set_password));
        waitFor("the recovery e-mail step", () -> ScreenDump.find(screen(root), root.getString(R.string.set_email)) != null);
        fields(root)[0].setText(email);
        fields(root)[1].setText(email);
        click(root, root.getString(R.string.set_email));
        waitFor("the code step", () -> ScreenDump.find(screen(root), root.getString(R.string.resend_code)) != null
                && emailCode(server, email) != null);
        ScreenDump.show("tfa-email-code", screen(root));

        String code = emailCode(server, email);
        fields(root)[0].setText(code.equals("000000") ? "111111" : "000000");
        click(root, root.getString(R.string._continue));
        waitFor("the wrong code refused", () -> root.getString(R.string.invalid_code).equals(ShadowToast.getTextOfLatestToast()));
        fields(root)[0].setText(code);
        click(root, root.getString(R.string._continue));
        waitFor("saved", () -> ShadowDialog.getLatestDialog().isShowing()
                && ScreenDump.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), root.getString(R.string.settings_updated_successfully)) != null);
        waitFor("saved at the server", () -> server.getLog().contains("user " + me + " two-factor on, hint 'my cat', recovery e-mail " + email));

        // Disconnect, then sign in again with the same number: the password step shows the hint.
        root.onBackPressed();
        idle();
        SettingsTest.menu(SettingsTest.settings(root), R.string.disconnect);
        TwoFactorTest.dialogButton(R.string.disconnect);
        FragmentActivity again = launch();
        click(again, again.getString(R.string._continue));
        waitFor("sign-in", () -> shown(again, PhoneVerificationFragment.class) != null);
        ((EditText) again.findViewById(R.id.phone_number_edt)).setText("650550010");
        idle();
        again.findViewById(R.id.continue_btn).performClick();
        waitFor("the code screen", () -> shown(again, PhoneCodeFragment.class) != null && server.lastCode(phone) != null);
        ((EditText) again.findViewById(R.id.code_tf)).setText(server.lastCode(phone));
        waitFor("the password step", () -> shown(again, TfaHostFragment.class) != null && again.findViewById(R.id.code_tf) != null);
        ScreenDump.show("tfa-hint", screen(again));
        assertEquals("my cat", String.valueOf(ownHint(again.findViewById(R.id.code_tf))));
        ((EditText) again.findViewById(R.id.code_tf)).setText("s3cret!");
        click(again, again.getString(R.string._continue));
        waitFor("home", () -> shown(again, MainFragment.class) != null);
    }

    @Test
    public void forgottenPasswordAsksTheCodeSentToTheMaskedEmail() throws Exception {
        String phone = "+237650550012";
        String email = "adamu@mail.cm";
        StandInServer server = StandInServer.shared();
        FragmentActivity root = home(phone);
        // Two-factor with this recovery e-mail, set from another session of the same account.
        TestClient other = TestClient.signedIn(server, phone, "Ada");
        PhoneCheckRequest ask = new PhoneCheckRequest();
        ask.codeHash = email;
        FlaggedTexts save = new FlaggedTexts();
        save.mask = 7;
        save.firstText = "s3cret!";
        save.secondText = "my cat";
        save.fifthText = other.call(ask).token;
        save.thirdText = email;
        save.fourthText = emailCode(server, email);
        other.call(save);
        other.close();

        SettingsTest.menu(SettingsTest.settings(root), R.string.disconnect);
        TwoFactorTest.dialogButton(R.string.disconnect);
        FragmentActivity again = launch();
        click(again, again.getString(R.string._continue));
        waitFor("sign-in", () -> shown(again, PhoneVerificationFragment.class) != null);
        ((EditText) again.findViewById(R.id.phone_number_edt)).setText("650550012");
        idle();
        again.findViewById(R.id.continue_btn).performClick();
        waitFor("the code screen", () -> shown(again, PhoneCodeFragment.class) != null && server.lastCode(phone) != null);
        ((EditText) again.findViewById(R.id.code_tf)).setText(server.lastCode(phone));
        waitFor("the password step", () -> shown(again, TfaHostFragment.class) != null && again.findViewById(R.id.code_tf) != null);
        click(again, again.getString(R.string.forgot_password));
        waitFor("the recovery code step", () -> ScreenDump.find(screen(again), again.getString(R.string.resend_code)) != null);
        ScreenDump.show("tfa-recovery-code", screen(again));
        ViewGroup step = (ViewGroup) ScreenDump.find(screen(again), again.getString(R.string.resend_code)).getParent();
        assertEquals(again.getString(R.string.verification_email_header_text, "a***u@mail.cm"),
                ((TextView) step.getChildAt(0)).getText().toString());
    }
}
