package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.HomeListTest.deliverPush;
import static start.HomeListTest.notifications;
import static start.Launch.home;
import static start.Launch.waitFor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.cyvevo.ondjoss.AppShell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import api.FeesRequest;
import api.GroupRequest;
import api.JoinGroupRequest;
import messages.OutgoingMessage;
import net.lordatro.schema.KickParticipantRequest;
import standin.server.AppOnServer;
import standin.server.StandInServer;
import standin.server.TestClient;
import z9.AddMembersRequest;

/** Group events caused by other members reach the signed-in user, offline, as pushes and notifications. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupPushesTest {

    /** Home, then offline: what the others do reaches the device as pushes. */
    private static int offline(String phone) throws Exception {
        home(phone);
        return HomeListTest.offline();
    }

    /** The last push handed to the program, then the one notification's title and text. */
    private static String notified() throws Exception {
        deliverPush();
        waitFor("a notification", () -> notifications() == 1);
        NotificationManager manager = (NotificationManager) AppShell.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        return shown.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + shown.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private static OutgoingMessage group(String title, int... members) {
        OutgoingMessage create = new OutgoingMessage();
        create.text = title;
        for (int member : members) {
            create.entityIds.add(member);
        }
        return create;
    }

    @Test
    public void aGroupsCreationAndEditsReachItsMember() throws Exception {
        int me = offline("+237650650001");
        try (TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650650002", "Bob")) {
            long chatId = bob.call(group("Team", me)).entities.get(0).id;
            assertEquals("Team | Bob: Bob added you to the group Team", notified());

            GroupRequest edit = new GroupRequest();
            edit.chatId = chatId;
            edit.flags = 1 | 2 | 4 | 8;
            edit.name = "Crew";
            bob.call(edit);
            assertEquals("Crew | Bob: Bob changed the subject from \"Team\" to \"Crew\"", notified());
            edit.changes = 1;
            edit.pictureName = "crew.jpg";
            bob.call(edit);
            assertEquals("Crew | Bob: Bob changed this group's icon: Crew", notified());
            edit.pictureName = "";
            bob.call(edit);
            assertEquals("Crew | Bob: Bob deleted this group's icon: Crew", notified());
            edit.changes = 0;
            edit.flags = 1;
            bob.call(edit);
            assertEquals("Crew | Bob: Bob changed this group's information: Crew", notified());
            // The one who did it is told nothing.
            assertNull(AppOnServer.server.pushes.lastPayload(bob.user.id));
        }
    }

    @Test
    public void membersAddedJoiningLeavingAndRemovedReachTheOthers() throws Exception {
        int me = offline("+237650650011");
        try (TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650650012", "Bob");
                TestClient carl = TestClient.signedIn(StandInServer.shared(), "+237650650013", "Carl");
                TestClient dave = TestClient.signedIn(StandInServer.shared(), "+237650650014", "Dave")) {
            long chatId = bob.call(group("Club", dave.user.id)).entities.get(0).id;
            AddMembersRequest add = new AddMembersRequest();
            add.chatId = chatId;
            add.userIds.add(me);
            bob.call(add);
            assertEquals("Club | Bob: Bob added you to the group Club", notified());

            FeesRequest link = new FeesRequest();
            link.chatId = chatId;
            JoinGroupRequest join = new JoinGroupRequest();
            join.hash = bob.call(link).inviteHash;
            carl.call(join);
            assertEquals("Club | Carl: Carl joined using this group's invite link: Club", notified());

            KickParticipantRequest leave = new KickParticipantRequest();
            leave.chatId = chatId;
            leave.userId = carl.user.id;
            carl.call(leave);
            assertEquals("Club | Carl: Carl left the group", notified());

            KickParticipantRequest remove = new KickParticipantRequest();
            remove.chatId = chatId;
            remove.userId = dave.user.id;
            bob.call(remove);
            assertEquals("Club | Bob: Bob removed a new user from the group", notified());
            // The removed member is told too.
            assertTrue(AppOnServer.server.getLog().stream().anyMatch(line -> line.equals("push CHAT_USER_REMOVED to user " + dave.user.id)));
        }
    }
}
