package app.protocol;

import rpc.RpcObject;
import rpc.RpcRequest;
import rpc.RpcVector;
import transport.DataStream;

/**
 * Asks for a page of sticker sets: limit sets from offset.
 */
public class GroupListFactory extends RpcObject implements RpcRequest<RpcVector> {

    public static final int CLASS_ID = 0x48a6ffc2;

    public int limit;
    public int offset;

    /**
     * The reply is a vector of sets, each behind its constructor id.
     */
    private static RpcVector readSets(DataStream stream, int constructor, boolean exception) {
        if (constructor != new RpcVector<GroupData>().getClassId()) {
            if (exception) {
                throw new RuntimeException("Can't parse sticker sets " + Integer.toHexString(constructor));
            }
            return null;
        }
        RpcVector<GroupData> vector = new RpcVector<>();
        vector.readItems(stream, exception, s -> GroupData.read(s, s.readInt(exception), exception));
        return vector;
    }

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        limit = stream.readInt(exception);
        offset = stream.readInt(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeInt(limit);
        stream.writeInt(offset);
    }

    @Override
    public RpcVector parseResponse(DataStream stream, int constructor, boolean exception) {
        return readSets(stream, constructor, exception);
    }
}
