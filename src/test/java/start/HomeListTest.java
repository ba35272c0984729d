package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.home;
import static start.Launch.idle;
import static start.Launch.screen;
import static start.Launch.waitFor;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.N;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.service.messaging.MessagingService;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import api.FeesRequest;
import api.GroupInfoRequest;
import app.braritor.SearchPresenter;
import app.devices.DevicesFragment;
import app.main.MainFragment;
import app.session.ChatManager;
import app.session.MessageSender;
import db.cache.ChatStore;
import messages.GetMessageHistoryV2;
import messages.MessageBatch;
import messages.OutgoingMessage;
import standin.server.AppOnServer;
import app.settings.AppPreferences;
import app.ui.ConversationItemView;
import app.ui.MessageView;
import protocol.ProfilePacket;
import standin.server.StandInServer;
import standin.server.TestClient;

/** The chat list on home: what its rows and their menu do, with other users writing first. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeListTest {

    private static long sequence = 2300;

    private static void write(TestClient other, String text) {
        ProfilePacket message = new ProfilePacket();
        message.name = text;
        message.details = MessageSender.peerOf(AppPreferences.getInstance().getCurrentUser().id, 0);
        message.sequence = ++sequence;
        other.call(message);
    }

    /** The other user writes to the signed-in user, who is on home's chat list; the row of the chat. */
    private static View pushedRow(FragmentActivity root, TestClient other, String name, String text) {
        return pushedRow(root, other, name, text, AppPreferences.getInstance().getCurrentUser().id);
    }

    /** As above, written in the dialog given (a user id, or a group's id negated). */
    private static View pushedRow(FragmentActivity root, TestClient other, String name, String text, long dialogId) {
        ProfilePacket message = new ProfilePacket();
        message.name = text;
        message.details = MessageSender.peerOf(dialogId, 0);
        message.sequence = ++sequence;
        other.call(message);
        root.findViewById(R.id.navigation_discusses).performClick();
        waitFor("the chat with " + name, () -> row(screen(root), name) != null);
        return row(screen(root), name);
    }

    /** The chat list's row (not a search result) of the chat with this name. */
    private static ConversationItemView row(View view, String name) {
        return (ConversationItemView) find(view, v -> v instanceof ConversationItemView && !((ConversationItemView) v).isSearchMode()
                && ((ConversationItemView) v).getTitle().contains(name));
    }

    /** The drawer's menu, shown or not. */
    private static View drawer(View view) {
        for (int i = 0; view instanceof ViewGroup && !(view instanceof NavigationView) && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = drawer(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof NavigationView ? view : null;
    }

    private static View find(View view, Predicate<View> wanted) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (wanted.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Whether the view is there; else the clock moves on (the search waits for typing to pause). */
    private static boolean ticked(View found) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return found != null;
    }

    /** A finger on the view at x, y of it, held for the time given. */
    private static void touch(FragmentActivity root, View view, float x, float y, long held) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        View decor = screen(root);
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(held));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + held, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        idle();
    }

    /** The chat's long-press menu, with the row of this text. */
    private static View menuRow(FragmentActivity root, View row, String text) {
        touch(root, row, row.getWidth() / 2f, row.getHeight() / 2f, 1000);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ScreenDump.show("chat-menu", sheet.getWindow().getDecorView());
        View item = ScreenDump.find(sheet.getWindow().getDecorView(), text);
        assertNotNull("no '" + text + "' in the menu", item);
        return item;
    }

    @Test
    public void pushedChatOffersItsMenu() throws Exception {
        FragmentActivity root = home("+237650023001");
        try (TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650023002", "Bob")) {
            View row = pushedRow(root, bob, "Bob", "hello");
            menuRow(root, row, "Mute notifications");
        }
    }

    @Test
    public void searchFindsAPushedChatByNameAndItsMessageByAWord() throws Exception {
        FragmentActivity root = home("+237650023003");
        try (TestClient carl = TestClient.signedIn(StandInServer.shared(), "+237650023004", "Carlotta")) {
            pushedRow(root, carl, "Carlotta", "a ripe pineapple");
            Toolbar toolbar = (Toolbar) find(screen(root), v -> v instanceof Toolbar);
            MenuItem search = toolbar.getMenu().findItem(toolbar.getMenu().getItem(0).getItemId());
            search.expandActionView();
            idle();
            ((SearchView) search.getActionView()).setQuery("lott", false);
            waitFor("Carlotta found", () -> ticked(find(screen(root), v -> v instanceof ConversationItemView
                    && ((ConversationItemView) v).isSearchMode() && ((ConversationItemView) v).getTitle().contains("Carlotta"))));
            ((SearchView) search.getActionView()).setQuery("pineapple", false);
            waitFor("the message found", () -> ticked(find(screen(root), v -> v.getClass().getSimpleName().equals("ResultRowView")
                    && ScreenDump.texts(v).stream().anyMatch(t -> t.contains("ripe pineapple")))));
            ScreenDump.show("chat-search", screen(root));
        }
    }

    /** The chat's menu row of this text, confirmed in the dialog that follows with the button of that text. */
    private static void menuConfirmed(FragmentActivity root, View row, String item, String button) {
        menuRow(root, row, item).performClick();
        idle();
        View confirm = ScreenDump.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button);
        assertNotNull("no '" + button + "' to confirm", confirm);
        confirm.performClick();
        idle();
    }

    /** The messages the server keeps for the signed-in user in the dialog. */
    private static int onServer(long dialogId) {
        GetMessageHistoryV2 history = new GetMessageHistoryV2();
        history.peer = MessageSender.peerOf(dialogId, 0);
        history.limit = 50;
        return AppOnServer.<MessageBatch>call(history).messages.size();
    }

    private static boolean storedDialog(long dialogId) {
        return ChatStore.getInstance().getDialogs(0, 100).dialogs.stream().anyMatch(d -> d.id == dialogId);
    }

    @Test
    public void clearAndDeleteReachTheServerAndTheStore() throws Exception {
        FragmentActivity root = home("+237650023005");
        try (TestClient dora = TestClient.signedIn(StandInServer.shared(), "+237650023006", "Dora");
             TestClient eve = TestClient.signedIn(StandInServer.shared(), "+237650023007", "Eve")) {
            pushedRow(root, dora, "Dora", "one");
            menuRow(root, pushedRow(root, dora, "Dora", "two"), "Pin").performClick();
            idle();
            View row = row(screen(root), "Dora");
            menuConfirmed(root, row, root.getString(R.string.clear_content), root.getString(R.string.clear_all));
            waitFor("Dora's messages gone on the server", () -> onServer(dora.user.id) == 0);
            waitFor("and in the store", () -> ChatStore.getInstance().getMessages(dora.user.id, 0, 10, false).messages.isEmpty());

            row = pushedRow(root, eve, "Eve", "three");
            waitFor("Eve's dialog stored", () -> storedDialog(eve.user.id));
            menuConfirmed(root, row, root.getString(R.string.delete_conversation), root.getString(R.string.clear_all));
            waitFor("Eve's chat gone from the list", () -> row(screen(root), "Eve") == null);
            waitFor("Eve's messages gone on the server", () -> onServer(eve.user.id) == 0);
            waitFor("and her dialog in the store", () -> !storedDialog(eve.user.id));

            // A cleared chat is still listed after a restart, pinned; a deleted one is not.
            FragmentActivity again = restarted(root);
            waitFor("the cleared chat", () -> row(screen(again), "Dora") != null);
            assertNull(row(screen(again), "Eve"));
            menuRow(again, row(screen(again), "Dora"), "Unpin");
        }
    }

    @Test
    public void leavingAGroupTellsTheServer() throws Exception {
        FragmentActivity root = home("+237650023008");
        int me = AppPreferences.getInstance().getCurrentUser().id;
        try (TestClient frank = TestClient.signedIn(StandInServer.shared(), "+237650023009", "Frank")) {
            OutgoingMessage create = new OutgoingMessage();
            create.text = "Picnic";
            create.entityIds.add(me);
            create.randomId = 23;
            long chatId = frank.call(create).entities.get(0).id;
            View row = pushedRow(root, frank, "Picnic", "lunch?", -chatId);
            menuRow(root, row, root.getString(R.string.leave_group)).performClick();
            idle();
            ScreenDump.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), root.getString(R.string.leave)).performClick();
            idle();
            ScreenDump.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), root.getString(R.string.leave_group)).performClick();
            waitFor("the group gone from the list", () -> row(screen(root), "Picnic") == null);

            FeesRequest link = new FeesRequest();
            link.chatId = chatId;
            GroupInfoRequest info = new GroupInfoRequest();
            info.hash = frank.call(link).inviteHash;
            waitFor("left on the server", () -> frank.call(info).members.stream().noneMatch(m -> m.userId == me));
            ProfilePacket next = new ProfilePacket();
            next.name = "still there?";
            next.details = MessageSender.peerOf(-chatId, 0);
            next.sequence = ++sequence;
            frank.call(next);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(300);
            idle();
            assertNull(row(screen(root), "Picnic"));
        }
    }

    @Test
    public void aPinIsKeptAcrossARestart() throws Exception {
        FragmentActivity root = home("+237650023010");
        try (TestClient hank = TestClient.signedIn(StandInServer.shared(), "+237650023011", "Hank");
             TestClient ivy = TestClient.signedIn(StandInServer.shared(), "+237650023012", "Ivy")) {
            pushedRow(root, hank, "Hank", "first");
            pushedRow(root, ivy, "Ivy", "newer");
            menuRow(root, row(screen(root), "Hank"), "Pin").performClick();
            idle();
            FragmentActivity again = restarted(root);
            waitFor("both chats", () -> row(screen(again), "Hank") != null && row(screen(again), "Ivy") != null);
            assertTrue("the pinned chat first", row(screen(again), "Hank").getTop() < row(screen(again), "Ivy").getTop());
            menuRow(again, row(screen(again), "Hank"), "Unpin");
        }
    }

    /** The process ends (what it held in memory is gone, the store stays) and starts again, on the chat list. */
    static FragmentActivity restarted(FragmentActivity root) {
        root.finish();
        idle();
        ChatManager.getInstance().clearCache();
        SearchPresenter.initialized = false;
        FragmentActivity again = Launch.launch();
        waitFor("home", () -> Launch.shown(again, MainFragment.class) != null);
        again.findViewById(R.id.navigation_discusses).performClick();
        return again;
    }

    /** The push the server sent the signed-in user, handed to the app as Firebase would; waits until it is handled. */
    static void deliverPush() throws Exception {
        String payload = AppOnServer.server.pushes.lastPayload(AppPreferences.getInstance().getCurrentUser().id);
        MessagingService service = Robolectric.setupService(MessagingService.class);
        Bundle data = new Bundle();
        data.putString("p", payload);
        Thread receiver = new Thread(() -> service.onMessageReceived(new RemoteMessage(data)));
        receiver.start();
        waitFor("the push handled", () -> !receiver.isAlive());
        Thread.sleep(200);
    }

    /** The app's user goes offline: what the others do then reaches the device as pushes. Returns the user's id. */
    static int offline() {
        int me = AppPreferences.getInstance().getCurrentUser().id;
        N.setNetworkAvailable(false, 0, false);
        N.cleanUp(false);
        waitFor("offline", () -> !AppOnServer.server.pushes.connected(me));
        return me;
    }

    /** The text of the posted notification with this title, or null. */
    static String notification(String title) {
        NotificationManager manager = (NotificationManager) AppShell.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.app.Notification posted : shadowOf(manager).getAllNotifications()) {
            if (title.equals(String.valueOf(posted.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)))) {
                return String.valueOf(posted.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
            }
        }
        return null;
    }

    static int notifications() {
        NotificationManager manager = (NotificationManager) AppShell.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().size();
    }

    @Test
    public void aMutedChatGivesNoNotificationUntilUnmuted() throws Exception {
        FragmentActivity root = home("+237650023013");
        try (TestClient jill = TestClient.signedIn(StandInServer.shared(), "+237650023014", "Jill")) {
            View row = pushedRow(root, jill, "Jill", "hi");
            menuRow(root, row, "Mute notifications").performClick();
            idle();
            offline();
            write(jill, "muted?");
            deliverPush();
            assertEquals(0, notifications());

            menuRow(root, row(screen(root), "Jill"), "Unmute notifications").performClick();
            idle();
            write(jill, "and now?");
            deliverPush();
            waitFor("a notification", () -> notifications() == 1);
        }
    }

    /** Offline, Mia writes three times; the chat opened from her notification lists each of them once. */
    @Test
    public void aChatOpenedFromItsNotificationListsEachMissedMessageOnce() throws Exception {
        home("+237650860001");
        try (TestClient mia = TestClient.signedIn(StandInServer.shared(), "+237650860002", "Mia")) {
            offline();
            List<String> texts = List.of("are you there?", "call me", "it's about Friday");
            for (String text : texts) {
                write(mia, text);
                deliverPush();
            }
            waitFor("Mia's notification", () -> String.valueOf(notification("Mia")).endsWith("it's about Friday"));
            NotificationManager manager = (NotificationManager) AppShell.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent open = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
            AppOnServer.online();
            FragmentActivity chat = Launch.open(open);
            waitFor("the missed messages", () -> texts.stream().allMatch(text -> Launch.all(screen(chat), MessageView.class, new ArrayList<>())
                    .stream().anyMatch(row -> text.equals(row.getMessage().message.text))));
            // The chat's first page and the messages missed offline both come in as it opens.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(300);
            idle();
            ScreenDump.show("chat-from-notification", screen(chat));
            List<String> shown = new ArrayList<>();
            Launch.all(screen(chat), MessageView.class, new ArrayList<>()).forEach(row -> shown.add(row.getMessage().message.text));
            assertEquals(shown.toString(), texts.size(), shown.size());
            assertTrue(shown.toString(), shown.containsAll(texts));
        }
    }

    @Test
    public void aTapOnAGroupsAvatarPreviewsItsPicture() throws Exception {
        FragmentActivity root = home("+237650023015");
        try (TestClient leo = TestClient.signedIn(StandInServer.shared(), "+237650023016", "Leo")) {
            OutgoingMessage create = new OutgoingMessage();
            create.text = "Gallery";
            create.entityIds.add(AppPreferences.getInstance().getCurrentUser().id);
            create.link = "gallery.jpg";
            create.randomId = 24;
            long chatId = leo.call(create).entities.get(0).id;
            ConversationItemView row = (ConversationItemView) pushedRow(root, leo, "Gallery", "look", -chatId);
            View avatar = find(row, v -> v != row && row.isPointInAvatar(v.getLeft() + 1, v.getTop() + 1)
                    && row.isPointInAvatar(v.getRight() - 1, v.getBottom() - 1) && v.getWidth() > 0);
            int[] at = new int[2];
            row.getLocationInWindow(at);
            float x = at[0] + avatar.getLeft() + avatar.getWidth() / 2f;
            float y = at[1] + avatar.getTop() + avatar.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            screen(root).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            screen(root).dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            View viewer = viewerWindow(root);
            assertNotNull("the viewer opens", viewer);
            // Closed with back while its picture fails to load here (no media host).
            viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            waitFor("the viewer closed", () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return viewerWindow(root) == null;
            });
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private static View viewerWindow(FragmentActivity root) {
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(root.getWindowManager())).getViews()) {
            if (window.getClass().getSimpleName().endsWith("ViewerFrame")) {
                return window;
            }
        }
        return null;
    }

    /** Nora writes twice before the new account's list loads (an earlier account left it loaded): the page the list asks next keeps the newer preview. */
    @Test
    public void aChatLoadedFromTheServerPreviewsItsNewestMessage() throws Exception {
        home("+237650032010").findViewById(R.id.navigation_discusses).performClick();
        idle();
        AppOnServer.signIn("+237650032011", "Ada");
        ChatManager.getInstance().clearCache();
        try (TestClient nora = TestClient.signedIn(StandInServer.shared(), "+237650032012", "Nora")) {
            write(nora, "older line");
            write(nora, "newer line");
            // Both pushes reach the app before its main thread takes them in.
            Thread.sleep(300);
            FragmentActivity root = home("+237650032011");
            root.findViewById(R.id.navigation_discusses).performClick();
            waitFor("both messages", () -> row(screen(root), "Nora") != null && ScreenDump.texts(row(screen(root), "Nora")).contains("2"));
            waitFor("the list loaded", () -> !ChatManager.getInstance().loadingDialogs);
            idle();
            ScreenDump.show("chat-preview", row(screen(root), "Nora"));
            assertTrue(ScreenDump.texts(row(screen(root), "Nora")).contains("newer line"));
        }
    }

    @Test
    public void connectedDevicesShowTheAppVersion() throws Exception {
        FragmentActivity root = home("+237650023017");
        ((NavigationView) drawer(screen(root))).getMenu().performIdentifierAction(R.id.nav_connected_devices, 0);
        waitFor("the devices screen", () -> Launch.shown(root, DevicesFragment.class) != null);
        ScreenDump.show("devices", screen(root));
        assertTrue(ScreenDump.texts(screen(root)).stream().anyMatch(t -> t.endsWith("app version 4.3.1")));
    }
}
