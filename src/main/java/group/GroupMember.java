package group;

import rpc.RpcObject;
import transport.DataStream;

/**
 * A member of a group as a preview lists it; flags bit 1 marks the creator.
 */
public class GroupMember extends RpcObject {

    public static final int CLASS_ID = 0xb1976538;

    public int userId;
    public int flags;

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

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        userId = stream.readInt(exception);
        flags = stream.readInt(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeInt(userId);
        stream.writeInt(flags);
    }
}
