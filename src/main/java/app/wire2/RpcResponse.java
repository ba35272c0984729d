package app.wire2;

import rpc.RpcObject;
import transport.DataStream;

/**
 * Generic reply: flags, the id it concerns and, when flags bit 1 is set, a text.
 */
public class RpcResponse extends RpcObject {

    public static final int CLASS_ID = 0x1b6f0e2a;

    public int flags;
    public long id;
    public String text;

    /**
     * Builds the object for a constructor id already read from the stream. An unknown id throws
     * when exception is set, otherwise gives null.
     */
    public static RpcResponse create(DataStream stream, int constructor, boolean exception) {
        RpcResponse result;
        switch (constructor) {
            case RpcResponse.CLASS_ID:
                result = new RpcResponse();
                break;
            default:
                if (exception) {
                    throw new RuntimeException("Can't parse RpcResponse " + Integer.toHexString(constructor));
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
        flags = stream.readInt(exception);
        id = stream.readLong(exception);
        if ((flags & 1) != 0) {
            text = stream.readString(exception);
        }
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeInt(flags);
        stream.writeLong(id);
        if ((flags & 1) != 0) {
            stream.writeString(text);
        }
    }
}
