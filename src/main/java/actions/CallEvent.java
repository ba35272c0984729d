package actions;

import transport.DataStream;

/**
 * A call took place: callFlags bit 1 marks it as missed, duration is in seconds.
 */
public class CallEvent extends MessageAction {

    public static final int CLASS_ID = 0xa9098826;

    public int callFlags;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        callFlags = stream.readInt(exception);
        isVideo = stream.readBool(exception);
        duration = stream.readInt(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeInt(callFlags);
        stream.writeBool(isVideo);
        stream.writeInt(duration);
    }
}
