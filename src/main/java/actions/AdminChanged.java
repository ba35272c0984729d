package actions;

import transport.DataStream;

/**
 * A member was made admin (flags bit 1) or lost the role.
 */
public class AdminChanged extends MessageAction {

    public static final int CLASS_ID = 0x31de75a5;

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
