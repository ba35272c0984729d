package start;

import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.home;
import static start.Launch.phonebook;
import static start.Launch.screen;
import static start.Launch.waitFor;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.contacts.AppDataStore;
import app.ui.ListRowView;
import app.wire.OptionalFields;
import standin.server.StandInServer;
import standin.server.TestClient;

/** What a contact changes on their profile reaches their row in home's contacts tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactUpdatesTest {

    /** The contacts tab's shown row with this title. */
    private static ListRowView row(FragmentActivity root, String name) {
        for (ListRowView row : Launch.all(screen(root), ListRowView.class, new java.util.ArrayList<>())) {
            if (row.isShown() && row.getData().isPresent() && row.getData().get().getTitle().contains(name)) {
                return row;
            }
        }
        return null;
    }

    /** The colour at the middle of the row's avatar, as the row draws it. */
    private static int avatarColor(ListRowView row) {
        Bitmap drawn = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(drawn));
        Rect avatar = new Rect();
        row.getAvatarBounds(avatar);
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        return drawn.getPixel(avatar.centerX() - at[0], avatar.centerY() - at[1]);
    }

    /** A contact puts a new photo on their profile: the server pushes it, and their row in the contacts tab shows it. */
    @Test
    public void aContactsNewPhotoShowsOnTheirRow() throws Exception {
        try (TestClient kim = TestClient.signedIn(StandInServer.shared(), "+237650043102", "Kim")) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
            phonebook("Kim", "+237650043102");
            FragmentActivity root = home("+237650043101");
            AppDataStore.getInstance().loadContacts();
            waitFor("the phone book imported", () -> AppDataStore.getInstance().contactItems.size() == 1);
            root.findViewById(R.id.navigation_contacts).performClick();
            waitFor("Kim in the contacts tab", () -> row(root, "Kim") != null);
            assertNotEquals(Color.GREEN, avatarColor(row(root, "Kim")));

            // Kim's green photo goes to the program's web host, then becomes her profile picture.
            HttpURLConnection upload = (HttpURLConnection) new URL("https://chatapp.example/upload").openConnection();
            upload.setRequestMethod("POST");
            upload.setDoOutput(true);
            Bitmap green = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            green.eraseColor(Color.GREEN);
            try (OutputStream out = upload.getOutputStream()) {
                green.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            JSONObject saved;
            try (InputStream in = upload.getInputStream()) {
                saved = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            OptionalFields photo = new OptionalFields();
            photo.mask = 2;
            photo.optionalSecond = saved.getString("url");
            photo.optionalNumber = saved.getInt("imageId");
            kim.call(photo);
            waitFor("Kim's photo on her row", () -> avatarColor(row(root, "Kim")) == Color.GREEN);
            ScreenDump.show("contacts-new-photo", screen(root));
        }
    }
}
