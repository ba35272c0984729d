package start;

import static start.Launch.clickable;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.waitFor;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.chat.detail.ChatDetailFragment;
import app.main.MainFragment;
import app.settings.AppPreferences;
import chat.ConversationFragment;
import messages.OutgoingMessage;
import peers.ChatPeer;
import protocol.ProfilePacket;
import standin.server.AppOnServer;
import standin.server.StandInServer;
import standin.server.TestClient;
import z9.AddMembersRequest;

/** A group's details, open on a member's screen, follow what the server pushes of the group. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupDetailsPushTest {

    @Test
    public void aMemberAddedByTheAdminShowsInTheOpenDetails() throws Exception {
        int me = AppOnServer.signIn("+237650347001", "Ada").id;
        AppPreferences.getInstance().setRegistrationCompleted(true);
        try (TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650347002", "Bob")) {
            int dave = AppOnServer.otherUser("+237650347003", "Dave");
            OutgoingMessage create = new OutgoingMessage();
            create.text = "Team";
            create.entityIds.add(me);
            create.randomId = 47;
            long chatId = bob.call(create).entities.get(0).id;
            ChatPeer group = new ChatPeer();
            group.chatId = chatId;
            ProfilePacket hello = new ProfilePacket();
            hello.name = "Hello team";
            hello.details = group;
            hello.sequence = 1;
            bob.call(hello);

            // Home, the group's row, its chat, the chat's header: the group's details.
            FragmentActivity root = Launch.launch();
            waitFor("home", () -> shown(root, MainFragment.class) != null);
            waitFor("the group in the chat list", () -> Launch.row(screen(root), -chatId) != null);
            Launch.tap(Launch.row(screen(root), -chatId));
            waitFor("the group's chat", () -> shown(root, ConversationFragment.class) != null);
            ConversationFragment chat = shown(root, ConversationFragment.class);
            waitFor("the chat's header", () -> ScreenDump.find(chat.getView(), "Team") != null);
            clickable(ScreenDump.find(chat.getView(), "Team")).performClick();
            waitFor("the group's details", () -> shown(root, ChatDetailFragment.class) != null);
            ChatDetailFragment details = shown(root, ChatDetailFragment.class);
            waitFor("the members", () -> ScreenDump.find(details.getView(), "2 members") != null);

            // Bob, the group's admin, adds Dave: Ada's open details list him (no contact of hers: "~Dave").
            AddMembersRequest add = new AddMembersRequest();
            add.chatId = chatId;
            add.userIds.add(dave);
            bob.call(add);
            waitFor("Dave among the members", () -> ScreenDump.find(details.getView(), "3 members") != null
                    && ScreenDump.find(details.getView(), "~Dave") != null);
        }
    }
}
