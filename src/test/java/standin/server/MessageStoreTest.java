package standin.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.story.EmptyBox;
import app.story.LongListBox;
import app.story.StoryBoxList;
import app.wire2.LocatedEntry;
import app.wire2.Message;
import app.wire2.RpcResponse;
import app.wire2.SignedEntry;
import filter.RequestFilter;
import messages.DialogsResponse;
import messages.GetDialogs;
import messages.GetMessageHistoryV2;
import messages.MessageBatch;
import messages.OutgoingMessage;
import messages.ReadHistory;
import messages.SendText;
import net.soltetix.SaveFilePartSmall;
import net.tl.MessageMedia;
import peers.ChatPeer;
import peers.ContactKey;
import peers.Location2;
import peers.UserPeer;
import protocol.ContactSyncPacket;
import protocol.FullMessage;
import protocol.ProfilePacket;
import transport.BufferStream;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {

    private StandInServer server;
    private TestClient alice;
    private TestClient bob;

    @Before
    public void signIn() throws Exception {
        server = new StandInServer(0).start();
        alice = TestClient.signedIn(server, "+237650100001", "Alice");
        bob = TestClient.signedIn(server, "+237650100002", "Bob");
    }

    @After
    public void stop() throws Exception {
        alice.close();
        bob.close();
        server.close();
    }

    private static ContactKey user(int id) {
        ContactKey key = new ContactKey();
        key.userId = id;
        return key;
    }

    private static ProfilePacket text(Location2 to, String text, long randomId) {
        ProfilePacket request = new ProfilePacket();
        request.name = text;
        request.details = to;
        request.sequence = randomId;
        return request;
    }

    @Test
    public void sentTextIsPushedToTheOtherUserAndKeptInHistory() throws Exception {
        RpcResponse sent = alice.call(text(user(bob.user.id), "Hello Bob", 7));

        FullMessage pushed = (FullMessage) bob.nextUpdate(SignedEntry.class).chat;
        assertEquals(sent.id, pushed.id);
        assertEquals("Hello Bob", pushed.text);
        assertEquals(alice.user.id, pushed.peer.userId);
        assertEquals(32, pushed.flags & (8 | 32));

        // The same random id again is the same message.
        assertEquals(sent.id, alice.call(text(user(bob.user.id), "Hello Bob", 7)).id);
        GetMessageHistoryV2 history = new GetMessageHistoryV2();
        history.peer = user(bob.user.id);
        history.limit = 20;
        MessageBatch batch = alice.call(history);
        assertEquals(1, batch.messages.size());
        // Ours, and not read by Bob yet.
        assertEquals(8 | 32, batch.messages.get(0).flags & (8 | 32));
        assertEquals(bob.user.id, batch.messages.get(0).peer.userId);

        GetDialogs list = new GetDialogs();
        list.limit = 10;
        DialogsResponse dialogs = bob.call(list);
        assertEquals(1, dialogs.dialogs.size());
        assertEquals(alice.user.id, dialogs.dialogs.get(0).peer.userId);
        assertEquals(1, dialogs.dialogs.get(0).unreadCount);
        assertEquals("Hello Bob", dialogs.messages.get(0).text);
    }

    @Test
    public void readingTellsTheSender() throws Exception {
        RpcResponse sent = alice.call(text(user(bob.user.id), "Seen?", 1));
        ReadHistory read = new ReadHistory();
        read.peer = user(alice.user.id);
        read.maxId = sent.id;
        bob.call(read);

        LocatedEntry entry = alice.nextUpdate(LocatedEntry.class);
        assertEquals(sent.id, entry.maxId);
        assertEquals(bob.user.id, entry.peer.userId);
    }

    @Test
    public void uploadedFileIsSentAsMedia() throws Exception {
        byte[] first = {1, 2, 3};
        byte[] second = {4, 5};
        for (int part = 0; part < 2; part++) {
            SaveFilePartSmall request = new SaveFilePartSmall();
            request.fileId = 99;
            request.currentPart = part;
            request.totalParts = 2;
            request.buffer = new BufferStream(part == 0 ? first : second);
            alice.call(request);
        }
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, server.uploadedFile(99));

        MessageMedia media = new MessageMedia();
        media.id = 99;
        media.fileName = "notes.txt";
        ContactSyncPacket request = new ContactSyncPacket();
        request.info = user(bob.user.id);
        request.title = "my notes";
        request.timestamp = 5;
        request.signature = media;
        alice.call(request);

        FullMessage pushed = (FullMessage) bob.nextUpdate(SignedEntry.class).chat;
        assertEquals("my notes", pushed.text);
        assertEquals(99, ((MessageMedia) pushed.media).id);
    }

    @Test
    public void groupMembersGetItsMessagesAndFindThemBySearch() throws Exception {
        OutgoingMessage create = new OutgoingMessage();
        create.text = " Family ";
        create.entityIds.add(bob.user.id);
        create.randomId = 3;
        Message created = alice.call(create);
        long chatId = created.entities.get(0).id;
        assertEquals("Family", created.entities.get(0).title);
        assertEquals(chatId, bob.nextPush().entities.get(0).id);

        ChatPeer group = new ChatPeer();
        group.chatId = chatId;
        alice.call(text(group, "Dinner at eight", 11));
        FullMessage pushed = (FullMessage) bob.nextUpdate(SignedEntry.class).chat;
        assertEquals(chatId, pushed.peer.chatId);

        SendText search = new SendText();
        search.text = "dinner";
        search.peer = new RequestFilter();
        MessageBatch found = bob.call(search);
        assertEquals(1, found.messages.size());
        assertEquals("Family", found.users.get(0).title);

        try (TestClient carol = TestClient.signedIn(server, "+237650100003", "Carol")) {
            assertEquals("CHAT_WRITE_FORBIDDEN", carol.error(text(group, "hi", 12)));
            search.text = "dinner";
            assertTrue(carol.<MessageBatch>call(search).messages.isEmpty());
        }
    }

    @Test
    public void storyIsListedForOthersUntilSeen() {
        UserPeer own = new UserPeer();
        own.userId = alice.user.id;
        long id = alice.call(text(own, "Morning!", 21)).id;

        StoryBoxList stories = bob.call(new EmptyBox());
        assertEquals(alice.user.id, stories.boxes.get(0).userId);
        assertEquals(1, stories.boxes.get(0).unreadCount);
        assertEquals("Morning!", stories.entries.get(0).text);

        LongListBox seen = new LongListBox();
        seen.ids.add(id);
        bob.call(seen);
        assertEquals(0, bob.<StoryBoxList>call(new EmptyBox()).boxes.get(0).unreadCount);
        // A story is no message of a dialog.
        assertTrue(bob.<DialogsResponse>call(new GetDialogs()).dialogs.isEmpty());
    }

    @Test
    public void badRequestsAreRefused() {
        assertEquals("PEER_ID_INVALID", alice.error(text(user(424242), "lost", 1)));
        assertEquals("MESSAGE_EMPTY", alice.error(text(user(bob.user.id), "  ", 2)));
        OutgoingMessage create = new OutgoingMessage();
        create.text = "Crowd";
        for (int i = 0; i < 50; i++) {
            create.entityIds.add(bob.user.id);
        }
        assertEquals("PARTICIPANT_MAX_50", alice.error(create));
        create.entityIds = new ArrayList<>();
        create.text = " ";
        assertEquals("SUBJECT_EMPTY", alice.error(create));
    }
}
