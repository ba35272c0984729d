package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvevo.ondjoss.components.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chat.message.MessageItem;
import app.chat.message.User;
import app.wire2.IdListEntry;
import app.wire2.SignedEntry;
import db.cache.ChatStore;
import messages.GetMessageHistoryV2;
import peers.ContactKey;
import protocol.IdVector;
import protocol.ProfilePacket;
import standin.server.AppOnServer;
import standin.server.TestClient;

/** Deleting and marking messages through ChatManager, against the stand-in server and a second client. */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsOnServerTest {

    private static int run;
    private User me;
    private TestClient bob;

    @Before
    public void signIn() throws Exception {
        run++;
        me = AppOnServer.signIn("+23765081000" + run, "Me");
        bob = TestClient.signedIn(AppOnServer.server, "+23765082000" + run, "Bob");
    }

    @After
    public void signOut() throws Exception {
        bob.close();
    }

    /** The app sends a text to Bob; its id as Bob got it. */
    private long sendToBob(String text) throws InterruptedException {
        MessageSender.sendTextWithMedia(text, bob.user.id, true, null);
        return bob.nextUpdate(SignedEntry.class).chat.id;
    }

    @Test
    public void deleteForEveryoneReachesTheOtherClient() throws Exception {
        long id = sendToBob("Oops");
        ChatManager.getInstance().deleteMessages(bob.user.id, new ArrayList<>(List.of(id)), true);

        IdListEntry deleted = bob.nextUpdate(IdListEntry.class);
        assertEquals(List.of(id), deleted.idList);
        assertEquals(me.id, deleted.peer.userId);
        ContactKey peer = new ContactKey();
        peer.userId = me.id;
        GetMessageHistoryV2 history = new GetMessageHistoryV2();
        history.peer = peer;
        history.limit = 10;
        assertTrue(bob.call(history).messages.isEmpty());
    }

    @Test
    public void starredMessageComesBackAmongFavourites() throws Exception {
        sendToBob("Not this one");
        long id = sendToBob("Keep this");
        ChatManager manager = ChatManager.getInstance();
        manager.setFavorites(new ArrayList<>(List.of(id)), true, bob.user.id, 0);

        AtomicReference<Object[]> loaded = new AtomicReference<>();
        EventBus.EventListener listener = (event, args) -> loaded.set(args);
        EventBus.getInstance().subscribe(listener, EventBus.EVENT_FAVORITES_LOADED);
        manager.loadMessages(0, 0, false, 0, 50);
        AppOnServer.waitFor(() -> loaded.get() != null);
        EventBus.getInstance().unsubscribe(listener, EventBus.EVENT_FAVORITES_LOADED);
        @SuppressWarnings("unchecked")
        ArrayList<MessageItem> items = (ArrayList<MessageItem>) loaded.get()[1];
        assertEquals(1, items.size());
        assertEquals(id, items.get(0).getId());
        assertTrue(items.get(0).isStarred());
    }

    @Test
    public void bobsDeleteForEveryoneTakesHisMessageOutOfTheApp() throws Exception {
        ContactKey toMe = new ContactKey();
        toMe.userId = me.id;
        ProfilePacket text = new ProfilePacket();
        text.name = "Sent by mistake";
        text.details = toMe;
        text.sequence = 77;
        bob.call(text);
        ChatManager manager = ChatManager.getInstance();
        AppOnServer.waitFor(() -> manager.lastMessages.get(bob.user.id) != null);
        long id = manager.lastMessages.get(bob.user.id).getId();

        IdVector delete = new IdVector();
        delete.ids = new ArrayList<>(List.of(id));
        delete.peer = toMe;
        delete.enabled = true;
        bob.call(delete);
        AppOnServer.waitFor(() -> manager.lastMessages.get(bob.user.id) == null);
        CountDownLatch stored = new CountDownLatch(1);
        ChatStore.getInstance().getStorageQueue().postRunnable(stored::countDown);
        assertTrue(stored.await(10, TimeUnit.SECONDS));
        assertTrue(ChatStore.getInstance().getMessages(bob.user.id, 0, 10, false).messages.isEmpty());
    }
}
