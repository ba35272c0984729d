package db.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import app.chat.message.Chat;
import app.chat.message.User;

import com.cyvevo.ondjoss.AppShell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import messages.DebitTransaction;
import messages.DialogV3;
import messages.DialogsResponse;
import messages.MessageBatch;
import peers.ChatPeer;
import peers.ContactKey;
import peers.Location2;
import protocol.FullMessage;
import protocol.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatStoreTest {

    private ChatStore store;

    @Before
    public void setUp() throws Exception {
        AppShell.context = ApplicationProvider.getApplicationContext();
        store = ChatStore.getInstance();
        store.cleanup(false);
        drain();
    }

    @Test
    public void storedMessagesLoadNewestFirstWithTheirUsers() throws Exception {
        store.putUsersAndChats(list(user(7, "Ann")), null, true, true);
        store.putMessages(list(message(100, userPeer(7), 1000, "hello", 8), message(101, userPeer(7), 1001, "hi back", 32)));
        drain();

        MessageBatch batch = store.getMessages(7, 0, 10, false);
        assertEquals(2, batch.messages.size());
        assertEquals(101, batch.messages.get(0).id);
        assertEquals("hi back", batch.messages.get(0).text);
        assertEquals(7, batch.messages.get(1).dialogId);
        assertEquals("Ann", batch.users.get(0).pseudo);

        MessageBatch older = store.getMessages(7, 101, 10, false);
        assertEquals(1, older.messages.size());
        assertEquals(100, older.messages.get(0).id);
    }

    @Test
    public void dialogListComesBackFromTheCache() throws Exception {
        DialogsResponse response = new DialogsResponse();
        DialogV3 withUser = dialog(userPeer(7), 101, 1);
        withUser.readInboxMaxId = 100;
        withUser.notifySettings = new DebitTransaction();
        withUser.notifySettings.mask = 3;
        response.dialogs.add(withUser);
        response.dialogs.add(dialog(chatPeer(5), 200, 0));
        response.messages.add(message(101, userPeer(7), 1001, "hi", 32));
        response.messages.add(message(200, chatPeer(5), 2000, "group", 0));
        response.users.add(user(7, "Ann"));
        Chat chat = new Chat();
        chat.id = 5;
        chat.title = "Team";
        response.chats.add(chat);
        store.putDialogs(response);
        drain();

        DialogsResponse cached = store.getDialogs(0, 10);
        assertEquals(2, cached.dialogs.size());
        assertEquals(5, cached.dialogs.get(0).peer.chatId);
        assertEquals(7, cached.dialogs.get(1).peer.userId);
        assertEquals(1, cached.dialogs.get(1).unreadCount);
        assertEquals(3, cached.dialogs.get(1).notifySettings.mask);
        assertEquals(2, cached.messages.size());
        assertEquals("Ann", cached.users.get(0).pseudo);
        assertEquals("Team", cached.chats.get(0).title);
        assertEquals(100, store.getDialogReadMaxId(false, 7));
    }

    @Test
    public void ghostMessagesLeaveTheCacheAndUsersAreReplaced() throws Exception {
        Message sent = message(300, userPeer(7), 3000, "gone", 8);
        sent.randomId = 555;
        store.putMessages(list(sent, message(301, userPeer(7), 3001, "incoming", 0)));
        store.putUsersAndChats(list(user(7, "Ann")), null, false, true);
        store.putUsersAndChats(list(user(7, "Anna")), null, false, true);
        drain();
        assertTrue(store.hasRandomId(555));
        assertEquals(301, store.getMaxMessageId(false, 7));
        assertEquals("Anna", store.loadUser(7).pseudo);

        store.handleGhostMessages(new ArrayList<>(Arrays.asList(300L)), true);
        drain();
        assertFalse(store.hasRandomId(555));
        assertEquals(0, store.getMaxMessageId(true, 7));
        assertEquals(1, store.getMessages(7, 0, 10, false).messages.size());
        assertNull(store.loadChat(9));
    }

    private static void drain() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        ChatStore.getInstance().getStorageQueue().postRunnable(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    @SafeVarargs
    private static <T> ArrayList<T> list(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    private static User user(int id, String name) {
        User user = new User();
        user.id = id;
        user.pseudo = name;
        return user;
    }

    private static Location2 userPeer(int userId) {
        ContactKey peer = new ContactKey();
        peer.userId = userId;
        peer.peerId = userId;
        return peer;
    }

    private static Location2 chatPeer(long chatId) {
        ChatPeer peer = new ChatPeer();
        peer.chatId = chatId;
        return peer;
    }

    private static Message message(long id, Location2 peer, int date, String text, int flags) {
        FullMessage message = new FullMessage();
        message.id = id;
        message.peer = peer;
        message.fromId = 7;
        message.date = date;
        message.text = text;
        message.flags = flags;
        return message;
    }

    private static DialogV3 dialog(Location2 peer, long lastMessageId, int unread) {
        DialogV3 dialog = new DialogV3();
        dialog.peer = peer;
        dialog.lastMessageId = lastMessageId;
        dialog.unreadCount = unread;
        return dialog;
    }
}
