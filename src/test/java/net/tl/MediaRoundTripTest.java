package net.tl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.serial.StringPayload;
import serialization.BinaryReader;

public class MediaRoundTripTest {

    private static TlObject roundTrip(TlObject media) {
        BinaryReader out = new BinaryReader();
        media.writeTo(out);
        BinaryReader in = new BinaryReader(out.toByteArray());
        return TlObject.readObject(in, in.readInt32(true), true);
    }

    @Test
    public void documentKeepsItsAttachmentsBehindTheirIds() {
        MessageMedia sticker = new MessageMedia();
        sticker.id = 42;
        sticker.title = "heart";
        StringPayload alt = new StringPayload();
        alt.value = "<3";
        sticker.attachments.add(alt);

        TlObject read = roundTrip(sticker);

        assertTrue(read instanceof MessageMedia);
        assertEquals(42, ((MessageMedia) read).getDocumentId());
        assertEquals("heart", read.title);
        assertEquals(1, read.attachments.size());
        assertTrue(read.attachments.get(0) instanceof StringPayload);
        assertEquals("<3", read.attachments.get(0).value);
    }

    @Test
    public void contactKeepsParallelNumberLists() {
        ListPayload contact = new ListPayload();
        contact.label = "Ann";
        contact.strings.add("+237600000001");
        contact.ints.add(2);

        ListPayload read = (ListPayload) roundTrip(contact);

        assertEquals("Ann", read.contactName);
        assertEquals("+237600000001", read.phoneNumbers.get(0));
        assertEquals(Integer.valueOf(2), read.ints.get(0));
    }

    @Test
    public void unknownMediaIsNullWhenNotStrict() {
        BinaryReader in = new BinaryReader(new byte[0]);
        assertNull(TlObject.readObject(in, 0x12345678, false));
    }
}
