package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chat.message.User;
import app.wire2.SignedEntry;
import db.cache.ChatStore;
import messages.MessageBatch;
import peers.ContactKey;
import protocol.FullMessage;
import protocol.ProfilePacket;
import standin.server.AppOnServer;
import standin.server.TestClient;

/** The app signed in on the stand-in server, talking with a second signed-in client. */
@RunWith(RobolectricTestRunner.class)
public class ChatOnServerTest {

    private static int run;
    private User me;
    private TestClient bob;

    @Before
    public void signIn() throws Exception {
        ChatStore.getInstance().cleanup(false);
        run++;
        me = AppOnServer.signIn("+23765071000" + run, "Me");
        bob = TestClient.signedIn(AppOnServer.server, "+23765072000" + run, "Bob");
    }

    @After
    public void signOut() throws Exception {
        bob.close();
    }

    /** Bob sends a text to the app's user, as his app does. */
    private void bobSays(String text, long randomId) {
        ContactKey to = new ContactKey();
        to.userId = me.id;
        ProfilePacket request = new ProfilePacket();
        request.name = text;
        request.details = to;
        request.sequence = randomId;
        bob.call(request);
    }

    private static void drainStore() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        ChatStore.getInstance().getStorageQueue().postRunnable(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void sentTextReachesTheOtherUserAndHisReplyIsPushedIntoChatManagerAndStore() throws Exception {
        MessageSender.sendTextWithMedia("Hello Bob", bob.user.id, true, null);
        FullMessage got = (FullMessage) bob.nextUpdate(SignedEntry.class).chat;
        assertEquals("Hello Bob", got.text);
        assertEquals(me.id, got.peer.userId);

        bobSays("Hi, how are you?", 41);
        ChatManager manager = ChatManager.getInstance();
        // The sent text is the dialog's last message first, then his reply.
        AppOnServer.waitFor(() -> manager.lastMessages.get(bob.user.id) != null
                && "Hi, how are you?".equals(manager.lastMessages.get(bob.user.id).message.text));
        assertEquals(bob.user.id, manager.dialogs.get(0).id);
        assertEquals(1, manager.dialogsById.get(bob.user.id).unreadCount);
        assertEquals("Bob", manager.getUser(bob.user.id).pseudo);

        // The sent text is stored once its answer is handled, which may come after the reply is shown.
        AppOnServer.waitFor(() -> ChatStore.getInstance().getMessages(bob.user.id, 0, 10, false).messages.size() == 2);
        MessageBatch stored = ChatStore.getInstance().getMessages(bob.user.id, 0, 10, false);
        assertEquals("Hi, how are you?", stored.messages.get(0).text);
        assertEquals("Hello Bob", stored.messages.get(1).text);
    }

    @Test
    public void dialogListComesFromTheServerThenFromTheCache() throws Exception {
        bobSays("First", 51);
        bobSays("Second", 52);
        ChatManager.getInstance().loadDialogs(false, 0, 20, true);
        // The pushes alone may show the dialog first: wait for the server's page itself.
        AppOnServer.waitFor(() -> !ChatManager.getInstance().loadingDialogs
                && ChatManager.getInstance().dialogsById.get(bob.user.id) != null
                && ChatManager.getInstance().dialogsById.get(bob.user.id).unreadCount == 2);

        // A fresh start reads the list the server gave from the cache alone, once it is written.
        drainStore();
        ChatManager restarted = new ChatManager();
        restarted.loadDialogs(true, 0, 20, false);
        AppOnServer.waitFor(() -> !restarted.dialogs.isEmpty());
        assertEquals(bob.user.id, restarted.dialogs.get(0).id);
        assertEquals(2, restarted.dialogs.get(0).unreadCount);
        assertEquals("Second", restarted.lastMessages.get(bob.user.id).message.text);
        assertEquals("Bob", restarted.getUser(bob.user.id).pseudo);
    }
}
