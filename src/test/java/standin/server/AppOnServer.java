package standin.server;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.chat.message.User;
import app.rpc.QueryValue;
import app.session.ChatManager;
import app.settings.AppPreferences;
import app.wire.QuadTextValue;
import app.wire2.TextPayload;
import app.wire2.UpdateEnvelope;
import auth.requests.AuthResult;
import auth.requests.RegistrationRequest;
import auth.requests.ResendCodeRequest;
import rpc.RpcError;
import rpc.RpcObject;
import rpc.RpcRequest;
import sessionmanager.NetworkManager;

/**
 * The app connected to one stand-in server and signed in as a test's user, other users on their
 * own connections, and a plain view that records what a presenter asks of it.
 */
public final class AppOnServer {

    public static StandInServer server;
    private static final List<TestClient> others = new ArrayList<>();

    private AppOnServer() {
    }

    /** Points the app at the shared server (Remote Config ipconfigv3), the device online, and waits until it is connected. */
    public static void connect() throws Exception {
        if (server == null) {
            server = StandInServer.shared();
        }
        online();
        long end = System.currentTimeMillis() + 20000;
        while (NetworkManager.getInstance().getConnectionState() != 3) {
            NetworkManager.postStartConfigFetch(1);
            for (int i = 0; i < 25 && NetworkManager.getInstance().getConnectionState() != 3; i++) {
                idle();
            }
            assertTrue("not connected", System.currentTimeMillis() < end);
        }
    }

    public static void online() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        NetworkManager.getInstance().applyNetworkAvailability();
    }

    /** Points the app at the shared server (Remote Config ipconfigv3), signs in and registers the phone. */
    public static User signIn(String phone, String name) throws Exception {
        if (server == null) {
            server = StandInServer.shared();
        }
        // A sign-in starts from a new session, as after the app's own logout (a signed-in session moves its user).
        NetworkManager.getInstance().cleanUp(true);
        // A new process holds no chat list or stories: none of the last test's, nor a page it was still loading.
        ChatManager chats = ChatManager.getInstance();
        chats.dialogs.clear();
        chats.groupDialogs.clear();
        chats.dialogsById.clear();
        chats.lastMessages.clear();
        chats.dialogsEndReached = false;
        chats.loadingDialogs = false;
        chats.storiesLoaded = false;
        Field loadingStories = ChatManager.class.getDeclaredField("loadingStories");
        loadingStories.setAccessible(true);
        loadingStories.setBoolean(chats, false);
        online();
        // The code reaches this server once the fetched address is the one in use.
        long end = System.currentTimeMillis() + 20000;
        AuthResult sent = null;
        while (sent == null || server.lastCode(phone) == null) {
            assertTrue("not connected", System.currentTimeMillis() < end);
            NetworkManager.postStartConfigFetch(1);
            for (int i = 0; i < 10; i++) {
                idle();
            }
            if (NetworkManager.getInstance().getConnectionState() == 3) {
                ResendCodeRequest codeRequest = new ResendCodeRequest();
                codeRequest.phone = phone;
                sent = call(codeRequest);
            }
        }
        QuadTextValue signIn = new QuadTextValue();
        signIn.first = phone;
        signIn.second = "CM";
        signIn.third = sent.codeHash;
        signIn.fourth = server.lastCode(phone);
        call(signIn);
        RegistrationRequest register = new RegistrationRequest();
        register.phone = name;
        register.firstName = "CM";
        register.lastName = phone;
        User user = call(register);
        AppPreferences.getInstance().setCurrentUser(user);
        NetworkManager.getInstance().setUserId(user.id);
        return user;
    }

    /** Forgets the signed-in user, so later tests start signed out. */
    public static void signOut() {
        AppPreferences.getInstance().setCurrentUser(null);
    }

    /** Another user, signed in on a connection of its own. */
    public static int otherUser(String phone, String name) throws Exception {
        TestClient client = TestClient.signedIn(server, phone, name);
        others.add(client);
        return client.user.id;
    }

    /** A transfer from another user (see otherUser) to a phone, recorded PENDING; its id. */
    public static long pay(String fromPhone, String toPhone, int amount) {
        for (TestClient client : others) {
            if (client.user.e164Phone.equals(fromPhone)) {
                QueryValue request = new QueryValue();
                request.kind = amount;
                request.from = "MTN_MOMO";
                request.tags = new ArrayList<>();
                request.tags.add("mtn-momo");
                request.to = "MTN_MOMO";
                request.extras = new ArrayList<>();
                request.extras.add(toPhone);
                request.payload = "rent";
                request.ttl = amount;
                return ((TextPayload) ((UpdateEnvelope) client.call(request)).parent).pts;
            }
        }
        throw new IllegalArgumentException("not signed in: " + fromPhone);
    }

    /** The id of the last transfer the server recorded from this user. */
    public static long lastTransferFrom(int userId) {
        long id = 0;
        Pattern line = Pattern.compile("transfer (\\d+) of \\d+ XAF from " + userId + " ");
        for (String entry : server.getLog()) {
            Matcher m = line.matcher(entry);
            if (m.find()) {
                id = Long.parseLong(m.group(1));
            }
        }
        return id;
    }

    /** Moves a story's date on the server back by this many seconds. */
    public static void ageStory(long id, int seconds) {
        server.messages.ageStory(id, seconds);
    }

    /** Sends a request over the app's connection and waits for its answer. */
    public static <T extends RpcObject> T call(RpcRequest<T> request) {
        AtomicReference<T> response = new AtomicReference<>();
        AtomicReference<RpcError> error = new AtomicReference<>();
        NetworkManager.getInstance().sendRequest(request, (r, e) -> {
            error.set(e);
            response.set(r);
        });
        waitFor(() -> response.get() != null || error.get() != null);
        assertTrue("error: " + error.get(), error.get() == null);
        return response.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    /** A view that answers every call with a default, already resumed. */
    public static final class RecordingView<V> {
        public final V view;
        /** The arguments of each call, by method name (the last call's). */
        public final Map<String, Object[]> calls = new ConcurrentHashMap<>();
        private LifecycleRegistry lifecycle;

        public RecordingView(Class<V> type) {
            view = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                if (method.getName().equals("getLifecycle")) {
                    return lifecycle;
                }
                calls.put(method.getName(), args == null ? new Object[0] : args);
                Class<?> returns = method.getReturnType();
                if (returns == boolean.class) return method.getName().equals("isActive");
                if (returns == int.class) return 0;
                return null;
            }));
            lifecycle = LifecycleRegistry.createUnsafe((LifecycleOwner) view);
        }

        /** Moves the view to resumed, so the presenter built on it hears onCreate. */
        public V resumed() {
            lifecycle.setCurrentState(Lifecycle.State.RESUMED);
            return view;
        }

        /** Ends the view, so its presenter stops listening and polling. */
        public void destroy() {
            lifecycle.setCurrentState(Lifecycle.State.DESTROYED);
        }
    }
}
