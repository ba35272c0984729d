package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import app.chat.message.MessageItem;
import app.session.MessageSender;
import app.util.Utils;
import protocol.FullMessage;
import protocol.Message;
import protocol.ProfilePacket;
import standin.server.AppOnServer;

@RunWith(RobolectricTestRunner.class)
public class ChatPresenterTest {

    private static ChatView quietView() {
        return (ChatView) Proxy.newProxyInstance(ChatView.class.getClassLoader(), new Class<?>[]{ChatView.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    if (type == long.class) return 0L;
                    return null;
                });
    }

    private static ArrayList<Message> page(long newestId, int count) {
        ArrayList<Message> page = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Message message = new FullMessage();
            message.id = newestId - i;
            message.date = (int) (newestId - i);
            message.text = "m" + (newestId - i);
            page.add(message);
        }
        return page;
    }

    @Test
    public void pagingStopsAtShortPageAndSelectionFollowsMessages() {
        Bundle args = new Bundle();
        args.putLong("chat_id", 7L);
        ChatPresenter<ChatView> presenter = new ChatPresenter<>(quietView(), args);
        assertEquals(-7L, presenter.getChatId());

        presenter.onPageLoaded(page(200, ChatPresenter.PAGE_SIZE));
        assertFalse(presenter.endReached);
        assertEquals(200L, presenter.lastMessageId);
        presenter.onPageLoaded(page(150, 3));
        assertTrue(presenter.endReached);
        assertEquals(ChatPresenter.PAGE_SIZE + 3, presenter.getMessages().size());

        assertTrue(presenter.toggleSelection(presenter.getMessages().get(0)));
        assertTrue(presenter.isSelectionMode());
        presenter.setSearchQuery("m149");
        assertTrue(presenter.isSearchMatch(149L));
    }

    // ---- against the stand-in server ----

    private static void sendText(int toUser, String text) {
        ProfilePacket request = new ProfilePacket();
        request.name = text;
        request.details = MessageSender.peerOf(toUser, 0);
        request.sequence = Utils.random.nextLong();
        AppOnServer.call(request);
    }

    private static ChatPresenter<ChatView> presenterFor(int userId) {
        Bundle args = new Bundle();
        args.putInt("recipient_id", userId);
        return new ChatPresenter<>(quietView(), args);
    }

    @Test
    public void historyPagesComeFromTheServerUntilItsStart() throws Exception {
        AppOnServer.signIn("+237650001010", "Ann");
        int bob = AppOnServer.otherUser("+237650001011", "Bob");
        for (int i = 1; i <= ChatPresenter.PAGE_SIZE + 3; i++) {
            sendText(bob, "h" + i);
        }

        ChatPresenter<ChatView> presenter = presenterFor(bob);
        presenter.onViewReady();
        AppOnServer.waitFor(() -> !presenter.loading);
        ArrayList<MessageItem> messages = presenter.getMessages();
        assertEquals(ChatPresenter.PAGE_SIZE, messages.size());
        assertEquals("h" + (ChatPresenter.PAGE_SIZE + 3), messages.get(0).message.text);
        assertEquals(messages.get(0).getId(), presenter.lastMessageId);
        assertFalse(presenter.endReached);

        presenter.loadOlder();
        AppOnServer.waitFor(() -> !presenter.loading);
        assertEquals(ChatPresenter.PAGE_SIZE + 3, messages.size());
        assertEquals("h1", messages.get(messages.size() - 1).message.text);
        assertTrue(presenter.endReached);
        presenter.detach();
    }

    @Test
    public void sentTextIsPendingUntilTheServerGivesItsId() throws Exception {
        int ann = AppOnServer.signIn("+237650001020", "Ann").id;
        int bob = AppOnServer.otherUser("+237650001021", "Bob");
        ChatPresenter<ChatView> presenter = presenterFor(bob);
        presenter.onViewReady();
        AppOnServer.waitFor(() -> !presenter.loading);
        assertTrue(presenter.getMessages().isEmpty());

        // The network part of the send waits until the pending message has been shown.
        CountDownLatch shown = new CountDownLatch(1);
        Utils.stageQueue.postRunnable(() -> {
            try {
                shown.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        presenter.sendMessage("hello", false, false);
        AppOnServer.waitFor(() -> !presenter.getMessages().isEmpty());
        MessageItem sent = presenter.getMessages().get(0);
        assertTrue(presenter.isMessagePending(sent));
        assertEquals(sent.getId(), presenter.lastMessageId);
        shown.countDown();

        AppOnServer.waitFor(() -> presenter.lastMessageId > 0);
        assertFalse(presenter.isMessagePending(sent));
        assertEquals(sent.getId(), presenter.lastMessageId);
        assertTrue(AppOnServer.server.getLog().contains("message " + sent.getId() + " from " + ann + " to user " + bob));
        presenter.detach();
    }
}
