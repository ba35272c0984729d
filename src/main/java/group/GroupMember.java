package group;

import rpc.RpcObject;
import transport.DataStream;

/**
 * A member of a group as a preview lists it; flags bit 1 marks the creator, bit 2 an admin.
 * inviterId is who added the member (0 after joining by link), joinedAt the date in seconds and
 * permissions the member's own capability mask.
 */
public class GroupMember extends RpcObject {

    public static final int CLASS_ID = 0xb1976538;

    public int userId;
    public int flags;
    public int inviterId;
    public int joinedAt;
    public int permissions;

    /**
     * Builds the object for a constructor id already read from the stream. An unknown id throws
     * when exception is set, otherwise gives null.
     */
    public static GroupMember read(DataStream stream, int constructor, boolean exception) {
        GroupMember result;
        switch (constructor) {
            case GroupMember.CLASS_ID:
                result = new GroupMember();
                break;
            default:
                if (exception) {
                    throw new RuntimeException("Can't parse GroupMember " + Integer.toHexString(constructor));
                }
                return null;
        }
        result.readFrom(stream, exception);
        return result;
    }

    public boolean isCreator() {
        return (flags & 1) != 0;
    }

    public boolean isAdmin() {
        return (flags & 2) != 0;
    }

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        userId = stream.readInt(exception);
        flags = stream.readInt(exception);
        inviterId = stream.readInt(exception);
        joinedAt = stream.readInt(exception);
        permissions = stream.readInt(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeInt(userId);
        stream.writeInt(flags);
        stream.writeInt(inviterId);
        stream.writeInt(joinedAt);
        stream.writeInt(permissions);
    }
}
