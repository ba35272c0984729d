package results;

import rpc.RpcObject;
import transport.DataStream;

/**
 * Reply to a read state change: the new state counter and how many messages it touched.
 */
public class ReadStateResult extends RpcObject {

    public static final int CLASS_ID = 0x4c5a9e27;

    public long pts;
    public int count;

    /**
     * Builds the object for a constructor id already read from the stream. An unknown id throws
     * when exception is set, otherwise gives null.
     */
    public static ReadStateResult read(DataStream stream, int constructor, boolean exception) {
        ReadStateResult result;
        switch (constructor) {
            case ReadStateResult.CLASS_ID:
                result = new ReadStateResult();
                break;
            default:
                if (exception) {
                    throw new RuntimeException("Can't parse ReadStateResult " + Integer.toHexString(constructor));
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
        pts = stream.readLong(exception);
        count = stream.readInt(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeLong(pts);
        stream.writeInt(count);
    }
}
