package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chat.message.Chat;
import app.chat.message.User;
import calls.CallSnapshot;
import messages.OutgoingMessage;
import standin.server.AppOnServer;

/** A group's members, asked of the stand-in server, reach the chat's snapshot in ChatManager. */
@RunWith(RobolectricTestRunner.class)
public class GroupInfoOnServerTest {

    @Test
    public void requestChatFillsTheGroupsMembersIntoItsSnapshot() throws Exception {
        User me = AppOnServer.signIn("+237650830001", "Me");
        int bob = AppOnServer.otherUser("+237650830002", "Bob");
        OutgoingMessage create = new OutgoingMessage();
        create.text = "Hikers";
        create.entityIds.add(bob);
        create.randomId = 83;
        ChatManager manager = ChatManager.getInstance();
        Chat chat = AppOnServer.call(create).entities.get(0);
        long chatId = chat.id;
        manager.storeChat(chat, false);

        manager.requestChat(chatId);
        AppOnServer.waitFor(() -> manager.getCallSnapshot(chatId) != null && manager.getCallSnapshot(chatId).group != null);
        CallSnapshot.Group group = manager.getCallSnapshot(chatId).group;
        assertEquals(2, group.members.size());
        assertEquals(me.id, group.selfMember.userId);
        assertEquals(me.id, group.owner.userId);
        assertTrue(group.owner.isCreator());
    }
}
