package actions;

import transport.DataStream;

/**
 * A call was missed.
 */
public class CallMissed extends MessageAction {

    public static final int CLASS_ID = 0x76cf5ff7;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        isVideo = stream.readBool(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeBool(isVideo);
    }
}
