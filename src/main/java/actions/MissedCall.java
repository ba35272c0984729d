package actions;

import transport.DataStream;

/**
 * A call the user did not answer.
 */
public class MissedCall extends MessageAction {

    public static final int CLASS_ID = 0xc42cfdd2;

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
