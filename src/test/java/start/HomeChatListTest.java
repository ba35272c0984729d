package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.find;
import static start.Launch.home;
import static start.Launch.idle;
import static start.Launch.row;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.components.ttv.TapTargetView;
import com.cyvevo.ondjoss.widget.FAB;
import com.cyvevo.ondjoss.widget.InputPanel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.contacts.AppDataStore;
import app.main.MainFragment;
import app.session.MessageSender;
import app.settings.AppPreferences;
import app.ui.MessageView;
import app.util.Utils;
import app.wire2.LocatedEntry;
import app.wire2.SignedEntry;
import chat.ConversationFragment;
import db.cache.ChatStore;
import messages.OutgoingMessage;
import protocol.IdVector;
import protocol.ProfilePacket;
import standin.server.StandInServer;
import standin.server.TestClient;

/** Home's chat list during a session: what the user reads, what they send, a chat they start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeChatListTest {

    private static long say(TestClient from, String text) {
        return say(from, AppPreferences.getInstance().getCurrentUser().id, text);
    }

    private static long say(TestClient from, long to, String text) {
        ProfilePacket request = new ProfilePacket();
        request.name = text;
        request.details = MessageSender.peerOf(to, 0);
        request.sequence = Utils.random.nextLong();
        return from.call(request).id;
    }

    /** What the chat list's row of the dialog shows (the unread count only while shown). */
    private static List<String> rowTexts(FragmentActivity root, long dialogId) {
        View row = row(screen(root), dialogId);
        return row == null ? List.of() : ScreenDump.texts(row);
    }

    /** The chat's bubbles of this text. */
    private static List<MessageView> bubbles(View view, String text, List<MessageView> found) {
        if (view instanceof MessageView && view.isShown() && text.equals(((MessageView) view).getMessage().message.text)) {
            found.add((MessageView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            bubbles(((ViewGroup) view).getChildAt(i), text, found);
        }
        return found;
    }

    /** The chat shown, and the compose bar's first-time tip over it if it shows one. */
    private static TapTargetView opened(FragmentActivity root) {
        waitFor("the chat", () -> shown(root, ConversationFragment.class) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return find(screen(root), TapTargetView.class);
    }

    /** Sends the text from the compose bar; once the server took it, the chat shows it once. */
    private static void send(FragmentActivity root, TestClient to, String text) throws Exception {
        InputPanel panel = find(screen(root), InputPanel.class);
        panel.editText.setText(text);
        panel.sendButton.performClick();
        idle();
        assertEquals(text, to.nextUpdate(SignedEntry.class).chat.text);
        waitFor("sent", () -> bubbles(screen(root), text, new ArrayList<>()).stream().allMatch(b -> b.getMessage().getId() > 0));
        idle();
        assertEquals(1, bubbles(screen(root), text, new ArrayList<>()).size());
    }

    private static void back(FragmentActivity root) {
        root.onBackPressed();
        waitFor("the chat list", () -> shown(root, ConversationFragment.class) == null && shown(root, MainFragment.class) != null);
        // The chat's exit slide ends before the list takes taps again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void theListFollowsWhatTheUserReadsSendsAndStarts() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Launch.phonebook("Cleo", "+237650610003");
        try (TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650610002", "Bob");
             TestClient cleo = TestClient.signedIn(StandInServer.shared(), "+237650610003", "Cleo");
             TestClient dan = TestClient.signedIn(StandInServer.shared(), "+237650610004", "Dan")) {
            // Dan writes before the user signs in on this phone: it stores only his newest message.
            long ada;
            try (TestClient elsewhere = TestClient.signedIn(StandInServer.shared(), "+237650610001", "Ada")) {
                ada = elsewhere.user.id;
            }
            List<Long> fromDan = new ArrayList<>();
            for (String text : List.of("Dan one", "Dan two", "Dan three")) {
                fromDan.add(say(dan, ada, text));
            }
            // A group whose messages were all sent before too: Eve is not known on this phone.
            long club;
            long g4;
            try (TestClient eve = TestClient.signedIn(StandInServer.shared(), "+237650610005", "Eve")) {
                OutgoingMessage create = new OutgoingMessage();
                create.text = "Club";
                create.entityIds.addAll(List.of(dan.user.id, (int) ada));
                create.randomId = Utils.random.nextLong();
                club = -eve.call(create).entities.get(0).id;
                say(eve, club, "g1");
                say(dan, club, "g2");
                say(eve, club, "g3");
                g4 = say(dan, club, "g4");
            }
            FragmentActivity root = home("+237650610001");
            AppDataStore.getInstance().loadContacts();
            waitFor("the phone book imported", () -> AppDataStore.getInstance().contactItems.size() == 1);
            root.findViewById(R.id.navigation_discusses).performClick();
            // Its newest deleted: the row names the sender of the message left, known from the server's answer.
            waitFor("Club's row", () -> rowTexts(root, club).contains("Dan: g4"));
            IdVector delete = new IdVector();
            delete.ids = new ArrayList<>(List.of(g4));
            delete.peer = MessageSender.peerOf(club, 0);
            delete.enabled = true;
            dan.call(delete);
            waitFor("Eve: g3 in Club's row", () -> rowTexts(root, club).contains("Eve: g3"));
            say(bob, "Bob one");
            say(bob, "Bob two");
            waitFor("Bob's row with two unread", () -> rowTexts(root, bob.user.id).containsAll(List.of("Bob two", "2")));

            // Read, and more read while the chat is open, four at once also once they pass the screen's end: back home,
            // the row shows the newest and no count at once, and Bob learns they are read.
            // The first 1:1 chat shows the one-time Send money tip, which goes with the chat.
            Launch.tap(root, row(screen(root), bob.user.id));
            assertNotNull(opened(root));
            for (List<String> texts : List.of(List.of("Bob three", "Bob four", "Bob five", "Bob six"),
                    List.of("Bob seven", "Bob eight", "Bob nine", "Bob ten"))) {
                texts.forEach(text -> say(bob, text));
                waitFor("Bob's texts in the chat", () -> texts.stream().allMatch(text -> bubbles(screen(root), text, new ArrayList<>()).size() == 1));
            }
            long newest = bubbles(screen(root), "Bob ten", new ArrayList<>()).get(0).getMessage().getId();
            back(root);
            assertNull(find(screen(root), TapTargetView.class));
            List<String> shown = rowTexts(root, bob.user.id);
            assertTrue(shown.toString(), shown.contains("Bob ten"));
            assertTrue(shown.toString(), shown.stream().noneMatch(text -> text.matches("\\d+")));
            while (bob.nextUpdate(LocatedEntry.class).maxId < newest) {
                // Earlier reads come first.
            }
            // The list is laid out again: it takes the next tap.
            assertFalse(((View) row(screen(root), bob.user.id).getParent()).isLayoutRequested());

            // One tap opens the chat again; the user's own messages become the chat's last message.
            Launch.tap(root, row(screen(root), bob.user.id));
            opened(root);
            send(root, bob, "Ada one");
            send(root, bob, "Ada two");
            back(root);
            assertTrue(rowTexts(root, bob.user.id).toString(), rowTexts(root, bob.user.id).contains("Ada two"));

            // A chat started from the Discussions FAB gets its row, on top as the newest.
            find(screen(root), FAB.class).performClick();
            waitFor("Cleo in the picker", () -> ContactsTest.row(screen(root), "Cleo") != null);
            Launch.tap(ContactsTest.row(screen(root), "Cleo"));
            opened(root);
            // Dates count seconds: this message is a second newer than the last one to Bob.
            Thread.sleep(1000);
            send(root, cleo, "hi Cleo");
            back(root);
            ScreenDump.show("chat-list-followed", screen(root));
            assertTrue(rowTexts(root, cleo.user.id).toString(), rowTexts(root, cleo.user.id).contains("hi Cleo"));
            assertTrue(row(screen(root), cleo.user.id).getTop() < row(screen(root), bob.user.id).getTop());

            // Bob deletes his newest message for everyone: the row reads the one before it again, with its time.
            delete.ids = new ArrayList<>(List.of(say(bob, "oops")));
            delete.peer = MessageSender.peerOf(AppPreferences.getInstance().getCurrentUser().id, 0);
            delete.enabled = true;
            waitFor("oops in Bob's row", () -> rowTexts(root, bob.user.id).contains("oops"));
            bob.call(delete);
            waitFor("Ada two in Bob's row again", () -> rowTexts(root, bob.user.id).contains("Ada two"));
            assertTrue(rowTexts(root, bob.user.id).toString(), rowTexts(root, bob.user.id).stream().anyMatch(text -> text.matches("\\d+:\\d\\d.*")));

            // Two of them deleted one after the other while the phone's storage is busy: the row still ends on the one left.
            List<Long> late = new ArrayList<>(List.of(say(bob, "late one"), say(bob, "late two")));
            waitFor("late two in Bob's row", () -> rowTexts(root, bob.user.id).contains("late two"));
            AtomicInteger deleted = new AtomicInteger();
            EventBus.EventListener counted = (id, args) -> deleted.incrementAndGet();
            EventBus.getInstance().addObserver(counted, EventBus.messageDeleted);
            CountDownLatch busy = new CountDownLatch(1);
            ChatStore.getInstance().getStorageQueue().postRunnable(() -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            try {
                for (int i = 1; i >= 0; i--) {
                    delete.ids = new ArrayList<>(List.of(late.get(i)));
                    bob.call(delete);
                    int count = 2 - i;
                    waitFor("the deletion pushed", () -> deleted.get() == count);
                }
            } finally {
                busy.countDown();
                EventBus.getInstance().removeObserver(counted, EventBus.messageDeleted);
            }
            waitFor("Ada two in Bob's row after both", () -> rowTexts(root, bob.user.id).contains("Ada two"));

            // The same in Dan's chat, whose message before the newest is only on the server.
            assertTrue(rowTexts(root, dan.user.id).toString(), rowTexts(root, dan.user.id).contains("Dan three"));
            delete.ids = new ArrayList<>(List.of(fromDan.get(2)));
            dan.call(delete);
            waitFor("Dan two in Dan's row", () -> rowTexts(root, dan.user.id).contains("Dan two"));
            assertTrue(rowTexts(root, dan.user.id).toString(), rowTexts(root, dan.user.id).stream().anyMatch(text -> text.matches("\\d+:\\d\\d.*")));
        }
    }
}
