package app.reply;

import rpc.RpcObject;
import transport.DataStream;

/**
 * Acknowledgement with the server time it was handled at.
 */
public class Reply extends RpcObject {

    public static final int CLASS_ID = 0x6e7a2b31;

    public long timestamp;

    /**
     * Builds the object for a constructor id already read from the stream. An unknown id throws
     * when exception is set, otherwise gives null.
     */
    public static Reply create(DataStream stream, int constructor, boolean exception) {
        Reply result;
        switch (constructor) {
            case Reply.CLASS_ID:
                result = new Reply();
                break;
            default:
                if (exception) {
                    throw new RuntimeException("Can't parse Reply " + Integer.toHexString(constructor));
                }
                return null;
        }
        result.readFrom(stream, exception);
        return result;
    }

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        timestamp = stream.readLong(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeLong(timestamp);
    }
}
