package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.find;
import static start.Launch.home;
import static start.Launch.idle;
import static start.Launch.run;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.TextInputDialog;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.ui.splash.SplashActivity;
import com.cyvevo.ondjoss.widget.FAB;
import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import about.AboutFragment;
import app.crop.CropFragment;
import app.main.MainFragment;
import app.phoneverify.PhoneVerificationFragment;
import app.profile.ProfileFragment;
import app.serial2.ContactEntry;
import app.serial2.ContactGroup;
import app.sounds.SoundsFragment;
import app.username.UsernameFragment;
import deleteaccount.DeleteAccountFragment;
import photopicker.PhotoPickerFragment;
import refresh.RefreshFragment;
import standin.server.StandInServer;
import standin.server.TestClient;

/** The settings screens, reached from home through the drawer's Settings row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    /** Home, the drawer, Settings. */
    static ProfileFragment settings(FragmentActivity root) {
        NavigationView drawer = find(screen(root), NavigationView.class);
        drawer.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        waitFor("settings", () -> shown(root, ProfileFragment.class) != null
                && ScreenDump.find(shown(root, ProfileFragment.class).getView(), root.getString(R.string.phone_number)) != null);
        return shown(root, ProfileFragment.class);
    }

    /** The row of the settings' toolbar menu with this text, as its popup runs it. */
    static void menu(ProfileFragment profile, int title) {
        run(((Toolbar) profile.getView().findViewById(R.id.toolbar)).getMenu(), profile.getString(title));
    }

    /** The name another user gets for this phone when importing it as a contact. */
    private static String nameSeenBy(TestClient other, String phone) {
        ContactEntry entry = new ContactEntry();
        entry.firstName = "A";
        entry.email = phone;
        ContactGroup contacts = new ContactGroup();
        contacts.contacts = new ArrayList<>(List.of(entry));
        return other.call(contacts).items.get(0).pseudo;
    }

    static TextInputDialog nameDialog(ProfileFragment profile, String name) {
        menu(profile, R.string.change_my_name);
        TextInputDialog dialog = (TextInputDialog) ShadowDialog.getLatestDialog();
        dialog.getInput().setText(name);
        dialog.getConfirmButton().performClick();
        idle();
        return dialog;
    }

    @Test
    public void nameIsSavedOnTheServerAndThePhotoSheetShows() throws Exception {
        String phone = "+237650026001";
        FragmentActivity root = home(phone);
        StandInServer server = StandInServer.shared();
        TestClient bob = TestClient.signedIn(server, "+237650026002", "Bob");
        ProfileFragment profile = settings(root);

        assertTrue(nameDialog(profile, "").isShowing());
        assertTrue(nameDialog(profile, "A name much longer than thirty-two letters").isShowing());
        assertFalse(nameDialog(profile, "Ada Lovelace").isShowing());
        waitFor("the name saved", () -> "Ada Lovelace".equals(server.findUser(phone).pseudo));
        assertEquals("Ada Lovelace", nameSeenBy(bob, phone));
        assertNotNull(ScreenDump.find(profile.getView(), "Ada Lovelace"));
        // Home's drawer header, under the settings, shows the new name too.
        View home = root.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MainFragment).findFirst().get().getView();
        waitFor("the new name in the drawer", () -> named(home, "Ada Lovelace"));

        menu(profile, R.string.change_profile_picture);
        waitFor("the photo sheet", () -> shown(root, PhotoPickerFragment.class) != null
                && ScreenDump.find(shown(root, PhotoPickerFragment.class).getView(), root.getString(R.string.profile_picture)) != null);
        ScreenDump.show("photo-sheet", screen(root));
        bob.close();
    }

    /** The photo sheet's Camera row, the camera app closed without a picture: no crop opens, the sheet stays. */
    @Test
    public void aCancelledCameraOpensNoCrop() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FragmentActivity root = home("+237650026013");
        menu(settings(root), R.string.change_profile_picture);
        waitFor("the photo sheet", () -> shown(root, PhotoPickerFragment.class) != null
                && ScreenDump.find(shown(root, PhotoPickerFragment.class).getView(), root.getString(R.string.profile_picture)) != null);
        // The sheet under its title: Gallery, Camera.
        ((ViewGroup) ScreenDump.find(shown(root, PhotoPickerFragment.class).getView(), root.getString(R.string.profile_picture)).getParent()).getChildAt(2).performClick();
        idle();
        Intent camera = shadowOf(root).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(root).receiveResult(camera, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shown(root, CropFragment.class));
        assertNotNull(shown(root, PhotoPickerFragment.class));
    }

    /** Whether a text view under this one, shown or not, holds this text. */
    private static boolean named(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (named(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the settings row with this text, scrolling the list to it. */
    static void row(ProfileFragment profile, String text) {
        RecyclerView list = find(profile.getView(), RecyclerView.class);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle();
            for (int j = 0; j < list.getChildCount(); j++) {
                if (ScreenDump.find(list.getChildAt(j), text) != null) {
                    list.getChildAt(j).performClick();
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Types into the screen's field and lets the presenter's delayed check run. */
    private static void type(EditText field, String text) {
        field.setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void usernameIsCheckedSavedAndShown() throws Exception {
        String phone = "+237650026003";
        FragmentActivity root = home(phone);
        StandInServer server = StandInServer.shared();
        TestClient bob = TestClient.signedIn(server, "+237650026004", "Bob");
        server.findUser("+237650026004").username = "bobby";
        ProfileFragment profile = settings(root);
        row(profile, root.getString(R.string.username));
        waitFor("the username screen", () -> shown(root, UsernameFragment.class) != null);
        UsernameFragment screen = shown(root, UsernameFragment.class);
        EditText field = find(screen.getView(), EditText.class);

        type(field, "bobby");
        waitFor("taken", () -> root.getString(R.string.username_already_taken).equals(String.valueOf(field.getError())));
        // A name cut too short before its check goes out: the check and its progress bar go.
        field.setText("ada2");
        type(field, "ad");
        assertEquals(View.INVISIBLE, find(screen.getView(), android.widget.ProgressBar.class).getVisibility());
        type(field, "ada26");
        waitFor("free", () -> field.getError() == null);
        assertNotNull(ScreenDump.find(screen.getView(), root.getString(R.string.this_link_opens_a_conversation_with_you_s_, "https://chatapp.example/u/ada26")));
        ScreenDump.show("username", screen.getView());

        find(screen.getView(), FAB.class).performClick();
        waitFor("saved", () -> "ada26".equals(server.findUser(phone).username));
        root.onBackPressed();
        idle();
        waitFor("the profile row", () -> ScreenDump.find(shown(root, ProfileFragment.class).getView(), "ada26") != null);
        bob.close();
    }

    /** Settings, Change my number, continue, the local number, continue: the code screen's header. */
    private static String toTheCode(FragmentActivity root, String local) throws Exception {
        ProfileFragment profile = settings(root);
        menu(profile, R.string.change_my_number);
        waitFor("the change number screen", () -> shown(root, PhoneVerificationFragment.class) != null);
        Launch.click(root, root.getString(R.string._continue));
        EditText[] fields = fields(shown(root, PhoneVerificationFragment.class).getView());
        waitFor("the country code", () -> "+237".equals(fields[0].getText().toString()));
        fields[1].setText(local);
        idle();
        Launch.click(root, root.getString(R.string._continue));
        String header = root.getString(R.string.code_header_text, "+237" + local);
        waitFor("the code screen", () -> ScreenDump.find(screen(root), header) != null);
        return header;
    }

    @Test
    public void numberChangeMovesTheUserAfterTheCode() throws Exception {
        FragmentActivity root = home("+237650026005");
        StandInServer server = StandInServer.shared();
        int me = server.findUser("+237650026005").id;
        toTheCode(root, "650026006");
        View codeScreen = shown(root, PhoneVerificationFragment.class).getView();
        ScreenDump.show("new-number-code", codeScreen);

        EditText code = fields(codeScreen)[0];
        String right = server.lastCode("+237650026006");
        code.setText(right.equals("000000") ? "111111" : "000000");
        waitFor("the wrong code refused", () -> ScreenDump.find(codeScreen, root.getString(R.string.invalid_code)) != null);
        code.setText(right);
        waitFor("the user moved", () -> server.findUser("+237650026006") != null);
        assertEquals(me, server.findUser("+237650026006").id);
        assertNull(server.findUser("+237650026005"));
        waitFor("settings shows the new number", () -> shown(root, PhoneVerificationFragment.class) == null
                && ScreenDump.find(shown(root, ProfileFragment.class).getView(), "+237650026006") != null);
    }

    /** The new number was sent codes too often: the server answers FLOOD_, and its last code still moves the user. */
    @Test
    public void aNumberAskedTooOftenTakesItsLastCode() throws Exception {
        FragmentActivity root = home("+237650026015");
        StandInServer server = StandInServer.shared();
        int me = server.findUser("+237650026015").id;
        try (TestClient bob = TestClient.signedIn(server, "+237650026017", "Bob")) {
            for (int i = 0; i < StandInServer.FLOOD_LIMIT; i++) {
                auth.requests.PhoneCodeSent ask = new auth.requests.PhoneCodeSent();
                ask.phone = "+237650026016";
                bob.call(ask);
            }
        }
        toTheCode(root, "650026016");
        fields(shown(root, PhoneVerificationFragment.class).getView())[0].setText(server.lastCode("+237650026016"));
        waitFor("the user moved", () -> server.findUser("+237650026016") != null);
        assertEquals(me, server.findUser("+237650026016").id);
    }

    /** Back on the code screen goes back to the number entry, where another number can be typed. */
    @Test
    public void backFromTheCodeReturnsToTheNumber() throws Exception {
        FragmentActivity root = home("+237650026018");
        String header = toTheCode(root, "650026019");

        root.onBackPressed();
        waitFor("the number entry again", () -> shown(root, PhoneVerificationFragment.class) != null
                && ScreenDump.find(screen(root), header) == null
                && fields(shown(root, PhoneVerificationFragment.class).getView()).length == 2);
    }

    @Test
    public void deleteAccountAsksTheNumberThenSignsOut() throws Exception {
        String phone = "+237650026007";
        FragmentActivity root = home(phone);
        StandInServer server = StandInServer.shared();
        int me = server.findUser(phone).id;
        menu(settings(root), R.string.delete_account);
        waitFor("the delete account screen", () -> shown(root, DeleteAccountFragment.class) != null);
        View screen = shown(root, DeleteAccountFragment.class).getView();
        EditText[] fields = fields(screen);
        assertEquals("+237", fields[0].getText().toString());
        fields[1].setText("650026008");
        Launch.click(root, root.getString(R.string.delete_account));
        assertEquals(root.getString(R.string.invalid_phone_number), String.valueOf(fields[1].getError()));

        fields[1].setText("650026007");
        Launch.click(root, root.getString(R.string.delete_account));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        fields(dialog)[0].setText("Moving on");
        for (Button button : all(dialog, Button.class)) {
            if (button.getText().toString().equalsIgnoreCase(root.getString(R.string.delete_account))) {
                button.performClick();
            }
        }
        waitFor("the account deleted", () -> server.findUser(phone) == null);
        assertTrue(server.getLog().contains("deleted user " + me + ": Moving on"));
        waitFor("signed out", () -> shadowOf(root).peekNextStartedActivity() != null);
        assertEquals(SplashActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(shown(Launch.launch(), RefreshFragment.class));
    }

    @Test
    public void contactUsWritesToSupport() throws Exception {
        FragmentActivity root = home("+237650026009");
        row(settings(root), root.getString(R.string.about));
        waitFor("about", () -> shown(root, AboutFragment.class) != null);
        SecurityPinTest.tapRow(shown(root, AboutFragment.class).getView(), 5);
        Intent chooser = shadowOf(root).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@chatapp.example", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void aPickedRingtoneThatCannotBeResolvedStillShows() throws Exception {
        FragmentActivity root = home("+237650026010");
        row(settings(root), root.getString(R.string.sounds_and_notifications));
        waitFor("sounds", () -> shown(root, SoundsFragment.class) != null);
        SecurityPinTest.tapRow(shown(root, SoundsFragment.class).getView(), 3);
        Intent picker = shadowOf(root).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/4242");
        shadowOf(root).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        idle();
        assertEquals(tone.toString(), DataManager.getInstance().getMsgRingUri());
        assertNotNull(ScreenDump.find(shown(root, SoundsFragment.class).getView(), root.getString(R.string.default_)));
    }

    @Test
    public void theCallTonePickerListsRingtones() throws Exception {
        FragmentActivity root = home("+237650026012");
        row(settings(root), root.getString(R.string.sounds_and_notifications));
        waitFor("sounds", () -> shown(root, SoundsFragment.class) != null);
        SecurityPinTest.tapRow(shown(root, SoundsFragment.class).getView(), 9);
        Intent picker = shadowOf(root).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        assertEquals(RingtoneManager.TYPE_RINGTONE, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
        Uri tone = Uri.parse("content://media/internal/audio/media/4343");
        shadowOf(root).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        idle();
        assertEquals(tone.toString(), DataManager.getInstance().getCallRingUri());
    }

    /** Settings, Data usage, Clear data, Delete: photos past 2 GB are told cleared at their size. */
    @Test
    public void clearedPhotosTellTheirSize() throws Exception {
        FragmentActivity root = home("+237650026041");
        // A 3 GB picture among the photos, its bytes left unwritten on the disk.
        try (java.io.RandomAccessFile photo = new java.io.RandomAccessFile(
                new java.io.File(app.util.MediaFiles.getMediaDir(8, true), "IMG_large.jpg"), "rw")) {
            photo.setLength(3L << 30);
        }
        row(settings(root), root.getString(R.string.data_usage));
        waitFor("the storage screen", () -> shown(root, app.storage3.StorageFragment.class) != null
                && ScreenDump.find(shown(root, app.storage3.StorageFragment.class).getView(), root.getString(R.string.clear_data)) != null);
        Launch.clickable(ScreenDump.find(shown(root, app.storage3.StorageFragment.class).getView(), root.getString(R.string.clear_data))).performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the cleared size told", () -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
        assertEquals("3.0 GB content cleared", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    static EditText[] fields(View view) {
        return all(view, EditText.class).toArray(new EditText[0]);
    }

    /** The shown views of this type, in screen order. */
    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(view, type, out);
        return out;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view) && view.isShown()) {
            out.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }
}
