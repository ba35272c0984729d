package actions;

import transport.DataStream;

/**
 * No action.
 */
public class EmptyAction extends MessageAction {

    public static final int CLASS_ID = 0xec8e338a;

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
