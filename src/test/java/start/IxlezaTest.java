package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.described;
import static start.Launch.find;
import static start.Launch.idle;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.tap;
import static start.Launch.waitFor;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.service.ixleza.IxlezaService;
import com.cyvevo.ondjoss.service.voip.VoIPService;
import com.cyvevo.ondjoss.ui.ixleza.IxlezaActivity;
import com.google.android.material.navigation.NavigationView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import app.settings.AppPreferences;
import app.ui.MessageView;
import app.wire2.UpdateRoom;
import app.wire2.UpdateRoomParticipants;
import net.lordatro.schema.CallIdUpdate;
import net.lordatro.schema.CallListUpdate;
import net.lordatro.schema.CallStateUpdate;
import net.lordatro.schema.EditGroupCallRequest;
import standin.server.AppOnServer;
import standin.server.TestClient;
import ui.search.ContactSearchFragment;

/** A live 1:1 session between the app's user and Bob, on his own connection. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IxlezaTest {

    private static ServiceController<IxlezaService> running;

    /** The system destroys the service once the session stopped it. */
    @After
    public void stopService() {
        if (running != null) {
            running.destroy();
        }
    }

    /** The system runs the service the program started, then the screen the service opened. */
    private static ActivityController<IxlezaActivity> session() {
        Application app = RuntimeEnvironment.getApplication();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(IxlezaService.class.getName(), service.getComponent().getClassName());
        running = Robolectric.buildService(IxlezaService.class, service).create().startCommand(0, 1);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(IxlezaActivity.class.getName(), screen.getComponent().getClassName());
        ActivityController<IxlezaActivity> activity = Robolectric.buildActivity(IxlezaActivity.class, screen).setup();
        idle();
        return activity;
    }

    private static boolean showing(IxlezaActivity activity, String text) {
        idle();
        return ScreenDump.find(screen(activity), text) != null;
    }

    /** Whether the session's list shows a message with this text. */
    private static boolean shows(IxlezaActivity activity, String text) {
        idle();
        MessageView row = find(screen(activity), MessageView.class);
        return row != null && row.getMessage() != null && text.equals(row.getMessage().message.text);
    }

    private static void write(TestClient bob, long session, String text) {
        EditGroupCallRequest message = new EditGroupCallRequest();
        message.chatId = session;
        message.flags = 16;
        message.pinnedText = text;
        bob.call(message);
    }

    /** Drawer, New ixleza, Bob; Bob accepts; both write and type; Bob ends it. */
    @Test
    public void requestFromContactSearchRunsUntilThePeerEndsIt() throws Exception {
        AppOnServer.connect();
        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650025002", "Bob")) {
            FragmentActivity root = ContactsTest.homeWithPhonebook("+237650025021", 1);
            int me = AppPreferences.getInstance().getCurrentUserVersion();
            find(screen(root), NavigationView.class).getMenu().performIdentifierAction(R.id.nav_new_ixleza, 0);
            waitFor("the contact picker", () -> shown(root, ContactSearchFragment.class) != null
                    && ContactsTest.row(screen(root), "Bob") != null);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
            tap(ContactsTest.row(screen(root), "Bob"));
            IxlezaActivity activity = session().get();

            // Bob's device hears a live-session request, not a call.
            UpdateRoom request = bob.nextUpdate(UpdateRoom.class);
            assertEquals("ixl:" + me, request.call.params);
            waitFor("waiting for Bob", () -> showing(activity, activity.getString(R.string.waiting_for_answer)));
            ScreenDump.show("ixleza-waiting", screen(activity));

            CallListUpdate accept = new CallListUpdate();
            accept.callId = request.chatId;
            accept.ids.add(bob.user.id);
            bob.call(accept);
            waitFor("the session running", () -> IxlezaService.getInstance().getState() == IxlezaService.STATE_ESTABLISHED);

            CallStateUpdate typing = new CallStateUpdate();
            typing.timestamp = request.chatId;
            typing.count = bob.user.id;
            typing.canSpeak = true;
            typing.flags = 16;
            bob.call(typing);
            waitFor("Bob typing", () -> showing(activity, activity.getString(R.string.typing)));
            write(bob, request.chatId, "Hello from Bob");
            waitFor("Bob's text", () -> shows(activity, "Hello from Bob"));

            EditText input = find(screen(activity), EditText.class);
            input.setText("Hi Bob");
            UpdateRoomParticipants typed = bob.nextUpdate(UpdateRoomParticipants.class);
            assertEquals(me, typed.participants.get(0).userId);
            assertEquals(true, typed.participants.get(0).handRaised);
            described(screen(activity), activity.getString(R.string.send)).performClick();
            idle();
            UpdateRoom written;
            do {
                written = bob.nextUpdate(UpdateRoom.class);
            } while (written.call.pinnedText == null);
            assertEquals("Hi Bob", written.call.pinnedText);
            ScreenDump.show("ixleza-chat", screen(activity));

            CallIdUpdate end = new CallIdUpdate();
            end.callId = request.chatId;
            bob.call(end);
            waitFor("the session ended", () -> IxlezaService.getInstance().getState() == IxlezaService.STATE_ENDED);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertTrue(activity.isFinishing());
        }
    }

    /** Bob asks: the app shows a session request, not a call; accepted, the app writes; the app ends it. */
    @Test
    public void requestFromAContactShowsOnTheAppAndTheAppEndsIt() throws Exception {
        AppOnServer.connect();
        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650025002", "Bob")) {
            ContactsTest.homeWithPhonebook("+237650025022", 1);
            int me = AppPreferences.getInstance().getCurrentUserVersion();
            CallListUpdate ask = new CallListUpdate();
            ask.callId = 2500022;
            ask.ids.add(me);
            ask.ids.add(bob.user.id);
            bob.call(ask);
            waitFor("the request heard", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
            assertNull(VoIPService.getSharedInstance());
            ActivityController<IxlezaActivity> controller = session();
            IxlezaActivity activity = controller.get();
            String asked = activity.getString(R.string.ixleza_request_str, "Bob");
            waitFor("the request shown", () -> showing(activity, asked));
            ScreenDump.show("ixleza-request", screen(activity));

            ScreenDump.find(screen(activity), activity.getString(R.string.accept)).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            UpdateRoom joined;
            do {
                joined = bob.nextUpdate(UpdateRoom.class);
            } while (joined.call.participantsCount < 2);
            waitFor("the session running", () -> IxlezaService.getInstance().getState() == IxlezaService.STATE_ESTABLISHED);

            find(screen(activity), EditText.class).setText("Hello Bob");
            described(screen(activity), activity.getString(R.string.send)).performClick();
            UpdateRoom written;
            do {
                written = bob.nextUpdate(UpdateRoom.class);
            } while (written.call.pinnedText == null);
            assertEquals("Hello Bob", written.call.pinnedText);

            closeButton(screen(activity)).performClick();
            idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // The system destroys the finished screen.
            assertTrue(activity.isFinishing());
            controller.pause().stop().destroy();
            UpdateRoom ended;
            do {
                ended = bob.nextUpdate(UpdateRoom.class);
            } while (ended.call.participantsCount > 0);
        }
    }

    private static View closeButton(View view) {
        if (view instanceof ImageButton && ((ImageButton) view).getDrawable() != null
                && shadowOf(((ImageButton) view).getDrawable()).getCreatedFromResId() == R.drawable.ic_close_white_24dp) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = closeButton(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
