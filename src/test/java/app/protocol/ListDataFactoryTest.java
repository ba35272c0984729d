package app.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import serialization.BinaryReader;

public class ListDataFactoryTest {

    @Test
    public void replyListsSetsWithVersionsAndOrder() {
        ListData sent = new ListData();
        sent.etag = "etag-2";
        sent.ids.add(10L);
        sent.ids.add(20L);
        sent.versions.add(3);
        sent.versions.add(4);
        sent.weights.add(1);
        sent.weights.add(0);
        BinaryReader out = new BinaryReader();
        sent.writeTo(out);
        BinaryReader in = new BinaryReader(out.toByteArray());

        ListData read = new ListDataFactory().parseResponse(in, in.readInt32(true), true);

        assertEquals("etag-2", read.etag);
        assertEquals(20L, (long) read.ids.get(1));
        assertEquals(4, (int) read.versions.get(1));
        assertEquals(1, (int) read.weights.get(0));
    }

    @Test
    public void otherConstructorGivesNullWhenNotStrict() {
        BinaryReader in = new BinaryReader(new byte[0]);
        assertNull(new ListDataFactory().parseResponse(in, 0x12345678, false));
    }
}
