package actions;

import transport.DataStream;

/**
 * A user joined through the invite link.
 */
public class JoinedByLink extends MessageAction {

    public static final int CLASS_ID = 0xdcdef4ee;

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
