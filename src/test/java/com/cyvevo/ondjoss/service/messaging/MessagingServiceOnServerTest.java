package com.cyvevo.ondjoss.service.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.server.AppOnServer.server;
import static standin.server.AppOnServer.waitFor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.N;
import com.cyvevo.ondjoss.components.EventBus;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.chat.message.User;
import app.settings.AppPreferences;
import db.cache.ChatStore;
import messages.MessageBatch;
import peers.ContactKey;
import protocol.ProfilePacket;
import sessionmanager.NetworkManager;
import standin.server.AppOnServer;
import standin.server.TestClient;

/** Pushes the stand-in server encrypts for the app's device, handled by the real MessagingService. */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceOnServerTest {

    private static int run;
    private User me;
    private TestClient bob;

    @Before
    public void signIn() throws Exception {
        run++;
        me = AppOnServer.signIn("+23765091000" + run, "Me");
        AppPreferences.getInstance().setRegistrationCompleted(true);
        bob = TestClient.signedIn(server, "+23765092000" + run, "Bob");
    }

    @After
    public void signOut() throws Exception {
        // The next test starts from the connection state the app has heard of.
        waitFor(() -> NetworkManager.getInstance().getConnectionState() == 3);
        bob.close();
        AppOnServer.signOut();
    }

    /** The data map Firebase would hand over, processed as onMessageReceived does. */
    private static void push(String payload) throws Exception {
        assertNotNull("no push sent", payload);
        MessagingService service = Robolectric.setupService(MessagingService.class);
        Map<String, String> data = new HashMap<>();
        data.put("p", payload);
        Method process = MessagingService.class.getDeclaredMethod("processPush", Map.class, long.class);
        process.setAccessible(true);
        process.invoke(service, data, System.currentTimeMillis());
    }

    @Test
    public void textSentWhileOfflineIsNotifiedByPushThenStoredOnceOnline() throws Exception {
        N.setNetworkAvailable(false, 0, false);
        N.cleanUp(false);
        waitFor(() -> !server.pushes.connected(me.id));

        ContactKey to = new ContactKey();
        to.userId = me.id;
        ProfilePacket request = new ProfilePacket();
        request.name = "Are you there?";
        request.details = to;
        request.sequence = 77;
        bob.call(request);
        push(server.pushes.lastPayload(me.id));

        NotificationManager manager = (NotificationManager) AppShell.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertTrue(String.valueOf(posted.get(0).extras), posted.get(0).extras.toString().contains("Are you there?"));

        // Back online, the update kept for this device arrives and the message is stored.
        N.setNetworkAvailable(true, 0, false);
        waitFor(() -> ChatStore.getInstance().getMaxMessageId(false, bob.user.id) > 0);
        MessageBatch stored = ChatStore.getInstance().getMessages(bob.user.id, 0, 10, false);
        assertEquals("Are you there?", stored.messages.get(0).text);
    }

    @Test
    public void sessionDestroyedPushLogsOut() throws Exception {
        AtomicBoolean loggedOut = new AtomicBoolean();
        EventBus.getInstance().addObserver((id, args) -> loggedOut.set(true), EventBus.LOGGED_OUT);
        server.pushes.sessionDestroyed(me.id);
        push(server.pushes.lastPayload(me.id));
        waitFor(loggedOut::get);
        assertNull(AppPreferences.getInstance().getCurrentUser());
    }
}
