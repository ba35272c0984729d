package net.lordatro.schema;

import rpc.RpcObject;
import transport.DataStream;

/**
 * Reply to a call request: the call and its participant count.
 */
public class SystemServices extends RpcObject {

    public static final int CLASS_ID = 0x79a3ee53;

    public long callId;
    public int count;

    /**
     * Builds the object for a constructor id already read from the stream. An unknown id throws
     * when exception is set, otherwise gives null.
     */
    public static SystemServices read(DataStream stream, int constructor, boolean exception) {
        SystemServices result;
        switch (constructor) {
            case SystemServices.CLASS_ID:
                result = new SystemServices();
                break;
            default:
                if (exception) {
                    throw new RuntimeException("Can't parse SystemServices " + Integer.toHexString(constructor));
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
        callId = stream.readLong(exception);
        count = stream.readInt(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeLong(callId);
        stream.writeInt(count);
    }
}
