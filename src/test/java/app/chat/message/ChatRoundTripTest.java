package app.chat.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import serialization.BinaryReader;

public class ChatRoundTripTest {

    private static Chat roundTrip(Chat chat) {
        BinaryReader out = new BinaryReader();
        chat.writeTo(out);
        BinaryReader in = new BinaryReader(out.toByteArray());
        return Chat.read(in, in.readInt32(true), true);
    }

    @Test
    public void pictureTravelsOnlyWhenItsFlagIsSet() {
        Chat chat = new Chat();
        chat.id = 7;
        chat.title = "Team";
        chat.admin = true;
        chat.pictureName = "p.jpg";

        Chat without = roundTrip(chat);
        assertNull(without.pictureName);
        assertTrue(without.isAdmin());

        chat.flags |= 512;
        chat.pictureDC = 2;
        Chat with = roundTrip(chat);
        assertEquals("p.jpg", with.pictureName);
        assertEquals(2, with.pictureDC);
        assertEquals("Team", with.name);
    }

    @Test
    public void restrictionsLimitMembersButNotAdmins() {
        Chat chat = new Chat();
        chat.permissions = 1 | 2;
        chat.restrictions = 2;
        assertTrue(chat.canWrite());
        assertFalse(chat.canSendMedia());
        chat.permissions = 0;
        assertFalse(chat.canWrite());
        chat.admin = true;
        assertTrue(chat.canSendMedia());
        chat.left = true;
        assertFalse(chat.canWrite());
    }
}
