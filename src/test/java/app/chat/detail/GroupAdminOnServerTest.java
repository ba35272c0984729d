package app.chat.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.FeesRequest;
import api.GroupInfoRequest;
import api.GroupInfoResponse;
import group.GroupMember;
import messages.OutgoingMessage;
import standin.server.AppOnServer;
import standin.server.TestClient;
import z9.SetAdminRequest;

@RunWith(RobolectricTestRunner.class)
public class GroupAdminOnServerTest {

    private static SetAdminRequest role(long chatId, int userId, int role) {
        SetAdminRequest request = new SetAdminRequest();
        request.chatId = chatId;
        request.userId = userId;
        request.role = role;
        return request;
    }

    @Test
    public void adminsAndPermissionsShowInTheGroupPreview() throws Exception {
        AppOnServer.signIn("+237650810001", "Me");
        TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650810002", "Bob");
        int carl = AppOnServer.otherUser("+237650810003", "Carl");
        OutgoingMessage create = new OutgoingMessage();
        create.text = "Team";
        create.entityIds.add(bob.user.id);
        create.entityIds.add(carl);
        create.randomId = 81;
        long chatId = AppOnServer.call(create).entities.get(0).id;

        // Bob is no admin yet; made one, he may change Carl's permissions.
        assertEquals("CHAT_ADMIN_REQUIRED", bob.error(role(chatId, carl, Integer.MAX_VALUE)));
        AppOnServer.call(role(chatId, bob.user.id, Integer.MAX_VALUE));
        bob.call(role(chatId, carl, 5));
        assertEquals("CHAT_ADMIN_REQUIRED", bob.error(role(chatId, AppOnServer.server.findUser("+237650810001").id, Integer.MIN_VALUE)));

        FeesRequest link = new FeesRequest();
        link.chatId = chatId;
        GroupInfoRequest info = new GroupInfoRequest();
        info.hash = AppOnServer.call(link).inviteHash;
        GroupInfoResponse preview = AppOnServer.call(info);
        assertEquals(chatId, preview.group.id);
        assertTrue(preview.group.data.creator.isCreator());
        assertEquals(3, preview.group.data.members.size());
        for (GroupMember member : preview.group.data.members) {
            if (member.userId == bob.user.id) {
                assertTrue(member.isAdmin());
            } else if (member.userId == carl) {
                assertFalse(member.isAdmin());
                assertEquals(5, member.permissions);
            }
        }
        // Taken back, Bob's rights are gone.
        AppOnServer.call(role(chatId, bob.user.id, Integer.MIN_VALUE));
        assertEquals("CHAT_ADMIN_REQUIRED", bob.error(role(chatId, carl, 0)));
        bob.close();
    }
}
