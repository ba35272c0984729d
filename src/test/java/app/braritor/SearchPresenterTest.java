package app.braritor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import app.chat.message.MessageItem;
import app.chat.message.User;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;

import messages.MessageBatch;
import messages.SendText;
import peers.ContactKey;
import protocol.FullMessage;
import protocol.Message;
import rpc.RpcError;
import rpc.RpcObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How the chat list search merges its two tracks: local dialog results tagged with a query id and
 * remote message pages tagged with a request number.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchPresenterTest {

    private SearchPresenter<SearchView2> newPresenter() {
        // The first presenter of a process loads the dialogs from the server; not wanted here.
        SearchPresenter.initialized = true;
        LifecycleRegistry[] registry = new LifecycleRegistry[1];
        SearchView2 view = (SearchView2) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SearchView2.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getLifecycle")) {
                        if (registry[0] == null) {
                            registry[0] = new LifecycleRegistry((LifecycleOwner) proxy);
                        }
                        return registry[0];
                    }
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? false : type == int.class ? 0 : null;
                });
        return new SearchPresenter<>(view);
    }

    private static void set(Object target, String name, int value) throws Exception {
        Field field = SearchPresenter.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(target, value);
    }

    private static void showLocal(SearchPresenter<?> p, int queryId, RpcObject... found) throws Exception {
        set(p, "queryId", queryId);
        Method m = SearchPresenter.class.getDeclaredMethod("applyResults", int.class, ArrayList.class, ArrayList.class);
        m.setAccessible(true);
        ArrayList<RpcObject> results = new ArrayList<>();
        Collections.addAll(results, found);
        m.invoke(p, queryId, results, new ArrayList<CharSequence>());
    }

    /** A remote page of outgoing messages, answering request number seq for local query queryId. */
    private static void remotePage(SearchPresenter<?> p, int seq, int queryId, int count) throws Exception {
        MessageBatch batch = new MessageBatch();
        ArrayList<MessageItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Message message = new FullMessage();
            message.id = i + 1;
            message.flags = 8;
            message.peer = new ContactKey();
            batch.messages.add(message);
            items.add(null);
        }
        Method m = SearchPresenter.class.getDeclaredMethod("handleRpcResponse", int.class, int.class,
                RpcError.class, String.class, MessageBatch.class, SendText.class, ArrayList.class);
        m.setAccessible(true);
        m.invoke(p, seq, queryId, null, "ann", batch, new SendText(), items);
    }

    @Test
    public void remotePagesJoinTheLocalResultsOfTheSameQueryAndDropOlderOnes() throws Exception {
        SearchPresenter<SearchView2> p = newPresenter();
        User ann = new User();
        ann.id = 7;
        showLocal(p, 1, ann);
        assertEquals(1, p.results.size());

        set(p, "requestSeq", 1);
        remotePage(p, 1, 1, 3);
        assertEquals(1, p.results.size());
        assertEquals(3, p.messageResults.size());
        // Fewer than 20 messages: no further page.
        assertTrue(p.endReached);

        // An answer to an older request is ignored.
        remotePage(p, 0, 1, 5);
        assertEquals(3, p.messageResults.size());

        // A page for a newer query drops the local results still shown for the old one.
        set(p, "queryId", 2);
        set(p, "requestSeq", 2);
        remotePage(p, 2, 2, 2);
        assertEquals(0, p.results.size());
        assertEquals(2, p.messageResults.size());
    }
}
