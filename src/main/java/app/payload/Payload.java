package app.payload;

import rpc.RpcObject;
import transport.DataStream;

/**
 * Answer to a blob part: the part index stored and the parts held so far.
 */
public class Payload extends RpcObject {

    public static final int CLASS_ID = 0xfb37c67b;

    public int index;
    public int count;

    /**
     * Builds the object for a constructor id already read from the stream. An unknown id throws
     * when exception is set, otherwise gives null.
     */
    public static Payload read(DataStream stream, int constructor, boolean exception) {
        Payload result;
        switch (constructor) {
            case Payload.CLASS_ID:
                result = new Payload();
                break;
            default:
                if (exception) {
                    throw new RuntimeException("Can't parse Payload " + Integer.toHexString(constructor));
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
        index = stream.readInt(exception);
        count = stream.readInt(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeInt(index);
        stream.writeInt(count);
    }
}
