package start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.home;
import static start.Launch.waitFor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.service.messaging.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.protocol.NestedDataFactory;
import app.serial.EmptyPayload;
import app.serialization.TextObject;
import app.session.MessageSender;
import app.settings.AppPreferences;
import app.storage2.KeyedDataEntry;
import messages.OutgoingMessage;
import net.tl.FileLocation;
import net.tl.ListPayload;
import net.tl.MessageMedia;
import net.tl.TlObject;
import protocol.ContactSyncPacket;
import protocol.ProfilePacket;
import standin.server.AppOnServer;
import standin.server.StandInServer;
import standin.server.TestClient;

/** Offline, a message reaches the device as the push of its kind, and the program posts what it says. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagePushesTest {

    private static int me() {
        return AppPreferences.getInstance().getCurrentUser().id;
    }

    /** Firebase hands each push to the same running service. */
    private MessagingService service;

    /** The other user sends the media (as the program sends each kind) in the dialog; its push is handed to the program. */
    private void sendAndDeliver(TestClient from, long dialogId, TlObject media, long randomId) throws Exception {
        media.mimeType = "application/octet-stream";
        media.fileName = "file";
        ContactSyncPacket send = new ContactSyncPacket();
        send.info = MessageSender.peerOf(dialogId, 0);
        send.timestamp = randomId;
        send.title = "";
        send.signature = media;
        from.call(send);
        if (service == null) {
            service = Robolectric.setupService(MessagingService.class);
        }
        Bundle data = new Bundle();
        data.putString("p", AppOnServer.server.pushes.lastPayload(me()));
        Thread receiver = new Thread(() -> service.onMessageReceived(new RemoteMessage(data)));
        receiver.start();
        // The service holds on until the push is handled, which starts once the main looper runs again.
        receiver.join(500);
        assertTrue("the service let go of the push unhandled", receiver.isAlive());
        waitFor("the push handled", () -> !receiver.isAlive());
    }

    /** Whether a notification posted reads this text. */
    private static boolean posted(String text) {
        NotificationManager manager = (NotificationManager) AppShell.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().stream()
                .anyMatch(n -> text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))));
    }

    @Test
    public void eachKindOfMediaBetweenTwoUsersIsNotifiedAsItself() throws Exception {
        home("+237650640001");
        try (TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650640002", "Bob")) {
            HomeListTest.offline();
            sendAndDeliver(bob, me(), new KeyedDataEntry(), 1);
            waitFor("the voice note", () -> posted("Bob sent you a voice note"));
            sendAndDeliver(bob, me(), new MessageMedia(), 2);
            waitFor("the document", () -> posted("Bob sent you a document"));
            MessageMedia gif = new MessageMedia();
            gif.attachments.add(new EmptyPayload());
            sendAndDeliver(bob, me(), gif, 3);
            waitFor("the GIF", () -> posted("Bob sent you a GIF"));
            ListPayload card = new ListPayload();
            card.label = "Eve";
            card.strings.add("+237650640099");
            card.ints.add(2);
            sendAndDeliver(bob, me(), card, 4);
            waitFor("the contact", () -> posted("Bob shared a contact with you"));
            NestedDataFactory shelf = new NestedDataFactory();
            shelf.payload = new TextObject();
            shelf.payload.text = "cats";
            sendAndDeliver(bob, me(), bob.call(shelf).items.get(0), 5);
            waitFor("the sticker", () -> posted("Bob sent you a sticker"));
        }
    }

    @Test
    public void aGroupMessageIsPushedToTheOtherMembersAsTheGroups() throws Exception {
        home("+237650640003");
        try (TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650640004", "Bob")) {
            OutgoingMessage create = new OutgoingMessage();
            create.text = "Picnic";
            create.entityIds.add(me());
            create.randomId = 640;
            long chatId = bob.call(create).entities.get(0).id;
            HomeListTest.offline();
            ProfilePacket text = new ProfilePacket();
            text.name = "lunch?";
            text.details = MessageSender.peerOf(-chatId, 0);
            text.sequence = 641;
            bob.call(text);
            HomeListTest.deliverPush();
            waitFor("the group's text", () -> posted("Bob: lunch?"));
            sendAndDeliver(bob, -chatId, new FileLocation(), 642);
            waitFor("the group's photo", () -> posted("Bob: Image"));
            assertTrue("no push to the sender", AppOnServer.server.getLog().stream()
                    .noneMatch(entry -> entry.contains("push CHAT_MESSAGE") && entry.endsWith(" to user " + bob.user.id)));
        }
    }
}
