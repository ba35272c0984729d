package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.find;
import static start.Launch.home;
import static start.Launch.row;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.tap;
import static start.Launch.waitFor;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.ui.RootActivity;
import com.cyvevo.ondjoss.widget.HeaderRowView;
import com.cyvevo.ondjoss.widget.InputPanel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.calllog.CallLogFragment;
import app.main.MainFragment;
import app.session.ChatManager;
import app.settings.AppPreferences;
import app.ui.MessageView;
import app.wire2.UpdateDialog;
import app.wire2.UpdateUserInfo;
import chat.ConversationFragment;
import messages.OutgoingMessage;
import net.ixvevel.CompoundPacket;
import net.ixvevel.EmptyPacketB;
import net.ixvevel.EmptyPacketD;
import net.ixvevel.Packet;
import peers.ChatPeer;
import peers.ContactKey;
import peers.Location2;
import protocol.ProfilePacket;
import standin.server.StandInServer;
import standin.server.TestClient;

/** Another member typing shows in the chat list and the open chat's header; the user's typing reaches them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TypingTest {

    private static ContactKey contact(int userId) {
        ContactKey key = new ContactKey();
        key.userId = userId;
        return key;
    }

    private static void say(TestClient from, Location2 to, String text, long randomId) {
        ProfilePacket request = new ProfilePacket();
        request.name = text;
        request.details = to;
        request.sequence = randomId;
        from.call(request);
    }

    private static void act(TestClient from, Location2 to, Packet action) {
        CompoundPacket request = new CompoundPacket();
        request.headerPart = to;
        request.bodyPart = action;
        from.call(request);
    }

    private static boolean rowSays(FragmentActivity root, long dialogId, String text) {
        View row = row(screen(root), dialogId);
        return row != null && ScreenDump.find(row, text) != null;
    }

    private static boolean headerSays(FragmentActivity root, String text) {
        HeaderRowView header = find(screen(root), HeaderRowView.class, true);
        return header != null && ScreenDump.find(header, text) != null;
    }

    @Test
    public void typingShowsInTheListAndTheHeaderAndReachesTheOther() throws Exception {
        FragmentActivity root = home("+237650510001");
        int me = AppPreferences.getInstance().getCurrentUserVersion();
        String typing = root.getString(R.string.typing);
        try (TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650510002", "Bob")) {
            say(bob, contact(me), "Hi", 1);
            root.findViewById(R.id.navigation_discusses).performClick();
            waitFor("Bob's chat", () -> rowSays(root, bob.user.id, "Hi"));

            act(bob, contact(me), new EmptyPacketB());
            waitFor("typing in the chat list", () -> rowSays(root, bob.user.id, typing));
            // Bob stops: with no new action, it goes after a while.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
            waitFor("the last message again", () -> rowSays(root, bob.user.id, "Hi"));

            tap(root, row(screen(root), bob.user.id));
            waitFor("the conversation", () -> shown(root, ConversationFragment.class) != null);
            act(bob, contact(me), new EmptyPacketB());
            waitFor("typing in the header", () -> headerSays(root, typing));
            act(bob, contact(me), new EmptyPacketD());
            waitFor("cancelled", () -> !headerSays(root, typing));
            act(bob, contact(me), new EmptyPacketB());
            waitFor("typing again", () -> headerSays(root, typing));
            say(bob, contact(me), "Done", 2);
            waitFor("gone once Bob sent", () -> !headerSays(root, typing));

            // The user types: Bob hears it from the server.
            find(screen(root), InputPanel.class, true).editText.setText("Hel");
            UpdateUserInfo heard = bob.nextUpdate(UpdateUserInfo.class);
            assertEquals(me, heard.userId);
            assertTrue(heard.callData instanceof EmptyPacketB);
        }
    }

    @Test
    public void memberTypingInAGroupShowsInTheGroupsRow() throws Exception {
        FragmentActivity root = home("+237650510003");
        int me = AppPreferences.getInstance().getCurrentUserVersion();
        String typing = root.getString(R.string.typing);
        try (TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650510004", "Bob")) {
            OutgoingMessage create = new OutgoingMessage();
            create.text = "Typists";
            create.entityIds.add(me);
            create.randomId = 3;
            long chatId = bob.call(create).entities.get(0).id;
            ChatPeer group = new ChatPeer();
            group.chatId = chatId;
            say(bob, group, "Hello all", 4);
            root.findViewById(R.id.navigation_discusses).performClick();
            waitFor("the group's chat", () -> row(screen(root), -chatId) != null);

            act(bob, group, new EmptyPacketB());
            waitFor("typing in the group's row", () -> rowSays(root, -chatId, typing));
            assertTrue(ChatManager.getInstance().isPeerTyping(-chatId));

            // The user types in the group: Bob hears it as the group's.
            tap(root, row(screen(root), -chatId));
            waitFor("the conversation", () -> shown(root, ConversationFragment.class) != null);
            find(screen(root), InputPanel.class, true).editText.setText("On my way");
            UpdateDialog heard = bob.nextUpdate(UpdateDialog.class);
            assertEquals(chatId, heard.callId);
            assertEquals(me, heard.userId);
        }
    }

    /** The texts of the chat's bubbles on screen. */
    /** Bob's chat opened from the chats tab, once its row shows this text. */
    private static void openChat(FragmentActivity root, TestClient bob, String text) throws Exception {
        root.findViewById(R.id.navigation_discusses).performClick();
        waitFor("Bob's chat", () -> rowSays(root, bob.user.id, text));
        tap(root, row(screen(root), bob.user.id));
        waitFor("the conversation", () -> shown(root, ConversationFragment.class) != null);
    }

    /** The system's configuration with these qualifiers added, keeping the language the program applied. */
    private static Configuration changed(FragmentActivity root, String qualifiers) {
        LocaleList language = root.getResources().getConfiguration().getLocales();
        RuntimeEnvironment.setQualifiers(qualifiers);
        Configuration changed = new Configuration(Resources.getSystem().getConfiguration());
        changed.setLocales(language);
        return changed;
    }

    private static List<String> bubbles(FragmentActivity root) {
        List<String> texts = new ArrayList<>();
        for (MessageView bubble : Launch.all(screen(root), MessageView.class, new ArrayList<>())) {
            texts.add(bubble.getMessage().message.text);
        }
        return texts;
    }

    @Test
    public void turningThePhoneKeepsTheChatOpenAndLive() throws Exception {
        FragmentActivity root = Launch.home("+237650770001");
        ActivityController<RootActivity> phone = Launch.controller;
        int me = AppPreferences.getInstance().getCurrentUserVersion();
        try (TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650770002", "Bob")) {
            say(bob, contact(me), "Before turning", 1);
            openChat(root, bob, "Before turning");

            // The phone turns to landscape; the language the program applied stays.
            phone.configurationChange(changed(root, "+land"));
            Launch.idle();
            assertEquals(Configuration.ORIENTATION_LANDSCAPE, phone.get().getResources().getConfiguration().orientation);
            assertNotNull("the chat is still shown", shown(phone.get(), ConversationFragment.class));
            assertTrue(bubbles(phone.get()).contains("Before turning"));
            say(bob, contact(me), "After turning", 2);
            waitFor("Bob's new message", () -> bubbles(phone.get()).contains("After turning"));
        }
    }

    @Test
    public void aRebuiltRootScreenKeepsTheChatWithHomeBeneathIt() throws Exception {
        Launch.home("+237650800001");
        int me = AppPreferences.getInstance().getCurrentUserVersion();
        try (TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650800002", "Bob")) {
            say(bob, contact(me), "Before the rebuild", 1);
            FragmentActivity root = Launch.controller.get();
            openChat(root, bob, "Before the rebuild");

            // Dark mode is switched: RootActivity does not take that change itself, so Android
            // rebuilds it from its saved screens and shows it.
            FragmentActivity rebuilt = Launch.controller.configurationChange(changed(root, "+night")).visible().get();
            assertTrue("rebuilt", rebuilt != root);
            waitFor("the chat again", () -> shown(rebuilt, ConversationFragment.class) != null
                    && bubbles(rebuilt).contains("Before the rebuild"));
            say(bob, contact(me), "After the rebuild", 2);
            waitFor("Bob's new message", () -> bubbles(rebuilt).contains("After the rebuild"));

            // Back is home, and the chat opens again from its list.
            rebuilt.onBackPressed();
            waitFor("home", () -> shown(rebuilt, ConversationFragment.class) == null && shown(rebuilt, MainFragment.class) != null);
            // One tap opens the Calls tab, and the screen's state is saved.
            rebuilt.findViewById(R.id.navigation_calls).performClick();
            waitFor("the Calls tab", () -> shown(rebuilt, CallLogFragment.class) != null);
            Launch.controller.saveInstanceState(new Bundle());
            rebuilt.findViewById(R.id.navigation_discusses).performClick();
            waitFor("Bob's chat in the list", () -> rowSays(rebuilt, bob.user.id, "After the rebuild"));
            tap(rebuilt, row(screen(rebuilt), bob.user.id));
            waitFor("the chat's messages", () -> shown(rebuilt, ConversationFragment.class) != null
                    && bubbles(rebuilt).containsAll(List.of("Before the rebuild", "After the rebuild")));
        }
    }
}
