/*
 * Decodes a profile: fixed header fields, then a flag word decoded into booleans that decide which
 * later fields are on the wire. A nested contact, prefixed by its own id, always sits between the
 * optional fields.
 */
package app.rpc;

import rpc.RpcObject;
import transport.DataStream;

public class UserProfile extends RpcObject {

    public PersonInfo contact;
    public String photo;
    public int ttl;
    public String username;
    public int status;
    public String title;
    public int date;
    public int count, chatId;
    public int flags;
    public boolean isPinned, isArchived, isHidden, isVerified;
    public boolean isBot, hasPhoto, isMuted, isOnline, isDeleted;

    @Override
    public void readFrom(DataStream s, boolean hasExtra) {
        flags = s.readInt(hasExtra);
        chatId = s.readInt(hasExtra);
        title = s.readString(hasExtra);
        date = s.readInt(hasExtra);
        count = s.readInt(hasExtra);
        // The booleans must be set before the conditional reads below, since those reads test
        // them. The flags test no bit of value 16.
        isPinned = (flags & 1) != 0;
        isBot = (flags & 2) != 0;
        hasPhoto = (flags & 4) != 0;
        isDeleted = (flags & 8) != 0;
        isArchived = (flags & 32) != 0;
        isMuted = (flags & 64) != 0;
        isVerified = (flags & 128) != 0;
        isHidden = (flags & 256) != 0;
        isOnline = (flags & 512) != 0;
        // Status is present unless bit 32 is set, so flags 0 reads it while flags 32 skips it.
        if (!isArchived) {
            status = s.readInt(hasExtra);
        }
        if (hasPhoto) {
            photo = s.readString(hasExtra);
        }
        contact = PersonInfo.deserialize(s, s.readInt(hasExtra), hasExtra);
        // For example, flags 64 (muted only) skips username, while flags 192 reads it because the
        // verified bit outweighs the muted bit.
        if (isVerified || !isMuted) {
            username = s.readString(hasExtra);
        }
        if (isHidden) {
            ttl = s.readInt(hasExtra);
        }
    }

    @Override
    public int getClassId() {
        return 1936046649;
    }
}
