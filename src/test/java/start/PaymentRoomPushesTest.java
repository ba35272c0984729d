package start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static start.HomeListTest.notification;
import static start.Launch.home;
import static start.Launch.waitFor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.settings.AppPreferences;
import messages.OutgoingMessage;
import net.lordatro.schema.CallIdUpdate;
import net.lordatro.schema.CallListUpdate;
import standin.server.AppOnServer;
import standin.server.TestClient;

/** Settled payments and a group's rooms reach the devices of the users they concern as notifications. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentRoomPushesTest {

    /** Whether the server sent a push of that kind to the user. */
    static boolean pushed(String kind, int userId) {
        return AppOnServer.server.getLog().contains("push " + kind + " to user " + userId);
    }

    @Test
    public void aSettledPaymentNotifiesTheReceiver() throws Exception {
        home("+237650670001");
        int bob = AppOnServer.otherUser("+237650670002", "Bob");
        AppOnServer.server.completeTransfer(AppOnServer.pay("+237650670002", "+237650670001", 1500), true);
        HomeListTest.deliverPush();
        waitFor("the money received", () -> "You received money".equals(notification("Bob")));
        assertTrue("the payer hears it was paid", pushed("PAYMENT_SUCCESS", bob));
    }

    @Test
    public void groupRoomsStartedAndEndedNotifyTheOtherMembers() throws Exception {
        home("+237650670011");
        int me = AppPreferences.getInstance().getCurrentUser().id;
        int carl = AppOnServer.otherUser("+237650670013", "Carl");
        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650670012", "Bob")) {
            long choir = group(bob, "Choir", me, carl);
            long band = group(bob, "Band", me);

            // Bob's room in the choir starts and ends; the push of its end is the one handed on.
            room(bob, choir, true);
            room(bob, choir, false);
            HomeListTest.deliverPush();
            waitFor("the room ended", () -> String.valueOf(notification("Choir")).matches("Bob: Bob ended the brivovia \\(00:0\\d\\)"));
            assertTrue("each other member is told", pushed("CHAT_TALK_ENDED", carl));

            room(bob, band, true);
            HomeListTest.deliverPush();
            waitFor("the room started", () -> "Bob: Bob started a brivovia".equals(notification("Band")));
            assertFalse("not the one who started it", pushed("CHAT_TALK_STARTED", bob.user.id));
        }
    }

    private static long group(TestClient creator, String title, int... members) {
        OutgoingMessage create = new OutgoingMessage();
        create.text = title;
        for (int member : members) {
            create.entityIds.add(member);
        }
        create.randomId = title.length();
        return creator.call(create).entities.get(0).id;
    }

    /** The user joins the group's room (starting it) or leaves it (ending it, as the last one in). */
    private static void room(TestClient user, long groupId, boolean join) {
        if (join) {
            CallListUpdate update = new CallListUpdate();
            update.callId = groupId;
            user.call(update);
        } else {
            CallIdUpdate update = new CallIdUpdate();
            update.callId = groupId;
            user.call(update);
        }
    }
}
