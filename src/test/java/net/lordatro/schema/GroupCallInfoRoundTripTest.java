package net.lordatro.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.tl.WebPage;
import serialization.BinaryReader;

public class GroupCallInfoRoundTripTest {

    private static CallInfo roundTrip(CallInfo info) {
        BinaryReader out = new BinaryReader();
        info.writeTo(out);
        BinaryReader in = new BinaryReader(out.toByteArray());
        return CallInfo.read(in, in.readInt32(true), true);
    }

    @Test
    public void optionalFieldsFollowTheirFlags() {
        GroupCallInfo info = new GroupCallInfo();
        info.chatId = 9;
        info.title = "Room";
        info.handRaising = true;
        info.pinnedText = "welcome";
        WebPage page = new WebPage();
        page.url = "https://example.org";
        info.webPage = page;

        CallInfo read = roundTrip(info);

        assertTrue(read instanceof GroupCallInfo);
        assertEquals(9, read.chatId);
        assertTrue(read.handRaising);
        assertEquals("welcome", read.pinnedText);
        assertEquals("https://example.org", read.webPage.url);
        assertNull(read.latitude);
        assertNull(read.lang);
    }

    @Test
    public void participantFlagsCarryItsState() {
        Participant participant = new Participant();
        participant.userId = 5;
        participant.handRaised = true;
        participant.raisedTime = 1000;
        participant.muted = true;
        BinaryReader out = new BinaryReader();
        participant.writeTo(out);
        BinaryReader in = new BinaryReader(out.toByteArray());

        Participant read = Participant.read(in, in.readInt32(true), true);

        assertTrue(read.handRaised && read.muted);
        assertEquals(1000, read.raisedTime);
        assertEquals(5, read.userId);
    }
}
