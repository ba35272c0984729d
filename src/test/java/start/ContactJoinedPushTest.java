package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.home;
import static start.Launch.waitFor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.settings.AppPreferences;
import standin.server.AppOnServer;
import standin.server.StandInServer;
import standin.server.TestClient;

/** Someone in the phone book joins after it was imported: the program says they are here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactJoinedPushTest {

    @Test
    public void aNumberImportedBeforeItsOwnerJoinedIsNotified() throws Exception {
        TestClient.signedIn(StandInServer.shared(), "+237650640011", "Kim").close();
        Launch.phonebook("Kim", "+237650640011", "Zoe", "+237650640012");
        FragmentActivity root = home("+237650640010");
        int me = AppPreferences.getInstance().getCurrentUser().id;
        HomeContactsTest.letReadContacts(root);
        root.findViewById(R.id.navigation_contacts).performClick();
        waitFor("the phone book imported", () -> HomeContactsTest.row(Launch.screen(root), "Kim") != null);

        TestClient.signedIn(StandInServer.shared(), "+237650640012", "Zoe").close();
        waitFor("the push", () -> AppOnServer.server.getLog().stream().anyMatch(e -> e.endsWith("push NEW_OD_USER to user " + me)));
        HomeListTest.deliverPush();
        NotificationManager manager = (NotificationManager) AppShell.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("a notification", () -> HomeListTest.notifications() == 1);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Zoe", String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Zoe is on OnDjoss", String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }
}
