package app.groupjoin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.FeesRequest;
import api.GroupInfoRequest;
import app.session.ChatManager;
import messages.OutgoingMessage;
import standin.server.AppOnServer;
import standin.server.TestClient;

@RunWith(RobolectricTestRunner.class)
public class GroupPreviewOnServerTest {

    @Test
    public void previewByLinkThenJoinOpensTheChat() throws Exception {
        AppOnServer.signIn("+237650820001", "Me");
        TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650820002", "Bob");
        int carl = AppOnServer.otherUser("+237650820003", "Carl");
        OutgoingMessage create = new OutgoingMessage();
        create.text = "Club";
        create.entityIds.add(carl);
        create.randomId = 82;
        long chatId = bob.call(create).entities.get(0).id;
        FeesRequest link = new FeesRequest();
        link.chatId = chatId;
        String hash = bob.call(link).inviteHash;

        AppOnServer.RecordingView<GroupPreviewContract> view = new AppOnServer.RecordingView<>(GroupPreviewContract.class);
        GroupPreviewPresenter<GroupPreviewContract> presenter = new GroupPreviewPresenter<>(view.resumed(), hash);
        presenter.loadGroupInfo();
        AppOnServer.waitFor(() -> view.calls.containsKey("showGroupInfo"));
        assertEquals(2, view.calls.get("showGroupInfo")[0]);
        assertEquals("Club", view.calls.get("showGroupInfo")[1]);

        presenter.onJoinRequested();
        AppOnServer.waitFor(() -> view.calls.containsKey("openChat"));
        assertEquals(chatId, view.calls.get("openChat")[0]);
        assertNotNull(ChatManager.getInstance().getChat(chatId));
        // The creator now sees the new member behind the same link.
        GroupInfoRequest info = new GroupInfoRequest();
        info.hash = hash;
        assertEquals(3, bob.call(info).members.size());
        bob.close();
    }
}
