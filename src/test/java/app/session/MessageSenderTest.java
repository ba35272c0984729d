package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.chat.message.MessageItem;
import app.wire2.RpcResponse;
import net.soltetix.SaveFilePart;
import net.soltetix.SaveFilePartLarge;
import net.soltetix.SaveFilePartSmall;
import net.tl.FileLocation;
import peers.ChatPeer;
import peers.ContactKey;
import peers.UserPeer;
import protocol.ContactSyncPacket;
import protocol.FullMessage;
import protocol.ProfilePacket;
import transport.BufferStream;

@RunWith(RobolectricTestRunner.class)
public class MessageSenderTest {

    private static FullMessage outgoing(long id, long dialogId, String text) {
        FullMessage message = new FullMessage();
        message.id = id;
        message.dialogId = dialogId;
        message.text = text;
        message.randomId = 777L;
        message.sendState = 1;
        message.peer = MessageSender.peerOf(dialogId, 5);
        return message;
    }

    @Test
    public void textSendBuildsProfilePacketWithReplyAndStoryStyle() {
        FullMessage message = outgoing(-10, 42, "hello");
        message.replyToMessageId = 99;
        message.fontIdx = 3;
        message.backgroundColor = 0xff00ffff;

        ProfilePacket request = (ProfilePacket) MessageSender.buildRequest(message, false);
        assertEquals("hello", request.name);
        assertEquals(777L, request.sequence);
        assertEquals(2 | 2048, request.flags);
        assertEquals(99L, request.time);
        assertEquals(3, request.originX);

        // On the wire: id, flags, text, the peer (user 42), then the reply id.
        BufferStream out = new BufferStream(false);
        request.writeTo(out);
        BufferStream in = new BufferStream(out.toByteArray());
        assertEquals(request.getClassId(), in.readInt(true));
        assertEquals(2 | 2048, in.readInt(true));
        assertEquals("hello", in.readString(true));
        assertEquals(ContactKey.CLASS_ID, in.readInt(true));
        assertEquals(42, in.readInt(true));
        assertEquals(99L, in.readLong(true));
    }

    @Test
    public void mediaSendCarriesCaptionAndMediaForGroupChat() {
        FullMessage message = outgoing(-11, -8, "");
        FileLocation photo = new FileLocation();
        photo.caption = "look";
        message.media = photo;
        message.flags |= 0x80;

        ContactSyncPacket request = (ContactSyncPacket) MessageSender.buildRequest(message, true);
        assertSame(photo, request.signature);
        assertEquals("look", request.title);
        assertEquals(777L, request.timestamp);
        assertEquals(16, request.flags);
        assertEquals(8L, ((ChatPeer) request.info).chatId);
        assertTrue(MessageSender.peerOf(0, 5) instanceof UserPeer);
    }

    @Test
    public void filesAreCutInSmallOrLargeParts() {
        assertEquals(1, MessageSender.partCount(0));
        assertEquals(2, MessageSender.partCount(MessageSender.SMALL_PART + 1));
        SaveFilePart small = MessageSender.buildPart(9L, 100, 0, new byte[100]);
        assertTrue(small instanceof SaveFilePartSmall);
        assertEquals(1, small.totalParts);
        long large = MessageSender.LARGE_FILE + 1;
        SaveFilePart part = MessageSender.buildPart(9L, large, 4, new byte[3]);
        assertTrue(part instanceof SaveFilePartLarge);
        assertEquals(4, part.currentPart);
        assertEquals((int) ((large + MessageSender.LARGE_PART - 1) / MessageSender.LARGE_PART), part.totalParts);
        assertEquals(3, part.buffer.toByteArray().length);
    }

    @Test
    public void pendingStateFollowsTheServerAnswer() {
        MessageSender sender = new MessageSender();
        FullMessage message = outgoing(-20, 42, "a");
        MessageSender.PendingSend sent = new MessageSender.PendingSend(message, new MessageItem(message, false, false), 42, false);
        sent.filePath = "/tmp/x.jpg";
        sent.uploaded = true;
        sent.requestSent = true;
        sender.pending.put(-20L, sent);
        assertTrue(sender.isSendingMessage(-20));
        assertTrue(sender.isUploadFinished(-20));

        RpcResponse response = new RpcResponse();
        response.id = 500;
        sender.onSent(sent, response);
        ShadowLooper.idleMainLooper();
        assertEquals(500L, sent.message.id);
        assertEquals(0, sent.message.sendState);
        assertFalse(sender.isSendingMessage(-20));

        MessageSender.PendingSend failed = new MessageSender.PendingSend(outgoing(-21, 42, "b"), null, 42, false);
        failed.requestSent = true;
        sender.pending.put(-21L, failed);
        sender.onFailed(failed, "FLOOD_5");
        ShadowLooper.idleMainLooper();
        assertEquals(2, failed.message.sendState);
        assertFalse(sender.isSendingMessage(-21));
        assertNull(sender.getUploadTasks("/tmp/x.jpg"));
    }
}
