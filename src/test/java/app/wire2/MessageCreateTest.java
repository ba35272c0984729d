package app.wire2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import serialization.BinaryReader;

public class MessageCreateTest {

    private static Message roundTrip(Message message) {
        BinaryReader out = new BinaryReader();
        message.writeTo(out);
        BinaryReader in = new BinaryReader(out.toByteArray());
        return Message.create(in, in.readInt32(true), true);
    }

    @Test
    public void bundleKeepsRankGatedFields() {
        UpdateMessageBundle bundle = new UpdateMessageBundle();
        bundle.rank = 2 | 0x800;
        bundle.label = "day";
        bundle.offset = 1L << 40;
        bundle.timestamp = 77;
        bundle.width = 3;
        bundle.height = 4;
        bundle.gap = 99;

        Message read = roundTrip(bundle);

        assertTrue(read instanceof UpdateMessageBundle);
        assertEquals("day", read.label);
        assertEquals(1L << 40, read.offset);
        assertEquals(77, read.timestamp);
        assertEquals(4, read.height);
        assertEquals(0, read.gap);
    }

    @Test
    public void eachPushIdBuildsTheClassThatWritesIt() {
        Message[] kinds = {new UpdateChannelMessage(), new UpdateMessageBundle(), new UpdateRoomMessage()};
        for (Message kind : kinds) {
            kind.label = "";
            assertEquals(kind.getClass(), roundTrip(kind).getClass());
        }
    }
}
