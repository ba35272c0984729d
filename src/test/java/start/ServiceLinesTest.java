package start;

import static org.junit.Assert.assertTrue;
import static start.Launch.home;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import actions.CallMissed;
import app.session.MessageSender;
import app.settings.AppPreferences;
import chat.ConversationFragment;
import messages.GetMessageHistoryV2;
import net.lordatro.schema.CallIdUpdate;
import net.lordatro.schema.CallListUpdate;
import standin.server.AppOnServer;
import standin.server.StandInServer;
import standin.server.TestClient;

/** What happened in a chat (a call missed, money sent) shows there as a line of its own. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceLinesTest {

    /** The chat with this user, opened from its row on home. */
    private static void openChat(FragmentActivity root, int userId) {
        waitFor("the chat's row", () -> Launch.row(screen(root), userId) != null);
        Launch.tap(Launch.row(screen(root), userId));
        waitFor("the chat", () -> shown(root, ConversationFragment.class) != null);
    }

    /** Waits for a text that starts so in the view the supplier gives (the chat's screen, a row on home). */
    private static void waitLine(java.util.function.Supplier<View> view, String start) {
        waitFor("the line '" + start + "'", () -> view.get() != null
                && ScreenDump.texts(view.get()).stream().anyMatch(t -> t.startsWith(start)));
    }

    @Test
    public void aCallHungUpUnansweredIsAMissedCallInTheChat() throws Exception {
        FragmentActivity root = home("+237650850001");
        int me = AppPreferences.getInstance().getCurrentUser().id;
        try (TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650850002", "Bob")) {
            CallListUpdate ring = new CallListUpdate();
            ring.callId = 8508501;
            ring.ids.add(me);
            bob.call(ring);
            CallIdUpdate hangUp = new CallIdUpdate();
            hangUp.callId = ring.callId;
            bob.call(hangUp);
            waitLine(() -> Launch.row(screen(root), bob.user.id), "\ud83e\udd19 Missed voice call at ");
            openChat(root, bob.user.id);
            waitLine(() -> screen(root), "\ud83e\udd19 Missed voice call at ");
            ScreenDump.show("missed-call", screen(root));
            // The line is the called user's: the caller's own chat holds none.
            GetMessageHistoryV2 history = new GetMessageHistoryV2();
            history.peer = MessageSender.peerOf(me, 0);
            history.limit = 10;
            assertTrue(bob.call(history).messages.stream().noneMatch(m -> m.action instanceof CallMissed));
        }
    }

    @Test
    public void moneySentFromAChatIsALineInIt() throws Exception {
        FragmentActivity root = home("+237650850011");
        int me = AppPreferences.getInstance().getCurrentUser().id;
        app.rpc.ContactInfo mine = new app.rpc.ContactInfo();
        mine.name = "MTN_MOMO";
        mine.email = "650850011";
        mine.phone = "Main";
        AppOnServer.call(mine);
        try (TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650850012", "Bob")) {
            app.rpc.ContactInfo account = new app.rpc.ContactInfo();
            account.name = "MTN_MOMO";
            account.email = "650850012";
            account.phone = "Bob's";
            bob.call(account);
            CallsTest.write(bob, me, "pay me");
            openChat(root, bob.user.id);
            View tip = Launch.find(screen(root), com.cyvevo.ondjoss.components.ttv.TapTargetView.class, true);
            if (tip != null) {
                Launch.tap(root, tip);
            }
            Launch.find(screen(root), v -> v instanceof ImageButton && ((ImageButton) v).getDrawable() != null
                    && org.robolectric.Shadows.shadowOf(((ImageButton) v).getDrawable()).getCreatedFromResId()
                    == com.cyvevo.ondjoss.R.drawable.baseline_attach_money_black_24).performClick();
            waitFor("Bob's account", () -> ScreenDump.find(screen(root), "MTN_MOMO \u2022 0012") != null);
            List<EditText> fields = Launch.all(shown(root, app.payment.SendMoneyFragment.class).getView(), EditText.class, new ArrayList<>());
            fields.get(0).setText("1200");
            Launch.clickable(ScreenDump.find(screen(root), "Continue")).performClick();
            waitFor("my account", () -> ScreenDump.find(screen(root), "650850011") != null);
            Launch.clickable(ScreenDump.find(screen(root), "650850011")).performClick();
            waitFor("the review", () -> ScreenDump.find(screen(root), "Send now") != null);
            Launch.clickable(ScreenDump.find(screen(root), "Send now")).performClick();
            StandInServer server = StandInServer.shared();
            waitFor("the transfer", () -> server.getLog().stream().anyMatch(l -> l.endsWith("from " + me + " to +650850012 PENDING")));
            server.completeTransfer(AppOnServer.lastTransferFrom(me), true);
            while (shown(root, ConversationFragment.class) == null) {
                root.onBackPressed();
                Launch.idle();
            }
            waitLine(() -> screen(root), "You sent 1,200.00 XAF by MTN Mobile Money at ");
            ScreenDump.show("money-sent-line", screen(root));
        }
    }
}
