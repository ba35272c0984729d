package actions;

import transport.DataStream;

/**
 * A contact joined the app.
 */
public class UserOnApp extends MessageAction {

    public static final int CLASS_ID = 0xd77cd198;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
    }
}
