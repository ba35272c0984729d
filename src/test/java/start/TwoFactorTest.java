package start;

import static org.junit.Assert.assertNotNull;
import static start.Launch.click;
import static start.Launch.find;
import static start.Launch.home;
import static start.Launch.idle;
import static start.Launch.launch;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.main.MainFragment;
import app.phone.PhoneCodeFragment;
import app.phone.PhoneVerificationFragment;
import app.profile.ProfileFragment;
import app.security.SecurityFragment;
import app.twofactor.TwoFactorSetupFragment;
import standin.server.StandInServer;
import twofactor.TfaHostFragment;

/** A two-factor password set from Settings → Security is asked at the next sign-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwoFactorTest {

    static void dialogButton(int text) {
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (Button button : SettingsTest.all(dialog, Button.class)) {
            if (button.getText().toString().equalsIgnoreCase(dialog.getContext().getString(text))) {
                button.performClick();
            }
        }
        idle();
    }

    @Test
    public void passwordSetInSecurityIsAskedAtSignIn() throws Exception {
        String phone = "+237650026021";
        StandInServer server = StandInServer.shared();
        FragmentActivity root = home(phone);
        ProfileFragment profile = SettingsTest.settings(root);
        SettingsTest.row(profile, root.getString(R.string.security));
        waitFor("the security screen", () -> shown(root, SecurityFragment.class) != null);
        idle();
        View security = shown(root, SecurityFragment.class).getView();
        SecurityPinTest.tapRow(security, find(security, androidx.recyclerview.widget.RecyclerView.class).getAdapter().getItemCount() - 1);
        waitFor("the two-step overview", () -> shown(root, TwoFactorSetupFragment.class) != null
                && ScreenDump.find(screen(root), root.getString(R.string.enable)) != null);
        click(root, root.getString(R.string.enable));
        waitFor("the password step", () -> ScreenDump.find(screen(root), root.getString(R.string.set_password)) != null);
        EditText[] fields = SettingsTest.fields(shown(root, TwoFactorSetupFragment.class).getView());
        fields[0].setText("s3cret!");
        fields[1].setText("s3cret!");
        fields[2].setText("the usual");
        click(root, root.getString(R.string.set_password));
        waitFor("the recovery e-mail step", () -> ScreenDump.find(screen(root), root.getString(R.string.set_email)) != null);
        ScreenDump.show("tfa-email", screen(root));
        Toolbar bar = null;
        for (Toolbar t : SettingsTest.all(shown(root, TwoFactorSetupFragment.class).getView(), Toolbar.class)) {
            if (t.getMenu().size() > 0) {
                bar = t;
            }
        }
        ((MenuBuilder) bar.getMenu()).performItemAction(bar.getMenu().getItem(0), 0);
        idle();
        dialogButton(R.string.skip);
        waitFor("saved", () -> ShadowDialog.getLatestDialog().isShowing()
                && ScreenDump.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), root.getString(R.string.settings_updated_successfully)) != null);

        // Disconnect, then sign in again with the same number.
        root.onBackPressed();
        idle();
        SettingsTest.menu(SettingsTest.settings(root), R.string.disconnect);
        dialogButton(R.string.disconnect);
        FragmentActivity again = launch();
        click(again, again.getString(R.string._continue));
        waitFor("sign-in", () -> shown(again, PhoneVerificationFragment.class) != null);
        ((EditText) again.findViewById(R.id.phone_number_edt)).setText("650026021");
        idle();
        again.findViewById(R.id.continue_btn).performClick();
        waitFor("the code screen", () -> shown(again, PhoneCodeFragment.class) != null && server.lastCode(phone) != null);
        ((EditText) again.findViewById(R.id.code_tf)).setText(server.lastCode(phone));
        waitFor("the password step", () -> shown(again, TfaHostFragment.class) != null && again.findViewById(R.id.code_tf) != null);
        ScreenDump.show("tfa-sign-in", screen(again));
        ((EditText) again.findViewById(R.id.code_tf)).setText("wrong");
        click(again, again.getString(R.string._continue));
        idle();
        waitFor("the wrong password refused", () -> again.getString(R.string.invalid_password).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(shown(again, TfaHostFragment.class));
        ((EditText) again.findViewById(R.id.code_tf)).setText("s3cret!");
        click(again, again.getString(R.string._continue));
        waitFor("home", () -> shown(again, MainFragment.class) != null);
    }
}
