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

import protocol.FullMessage;
import protocol.Message;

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
        presenter.deleteSelected();
        assertEquals(ChatPresenter.PAGE_SIZE + 2, presenter.getMessages().size());
    }
}
