package actions;

import transport.DataStream;

/**
 * A member left or was removed.
 */
public class UserRemoved extends MessageAction {

    public static final int CLASS_ID = 0x3fc8e9c3;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        userId = stream.readInt(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeInt(userId);
    }
}
