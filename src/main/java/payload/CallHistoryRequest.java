package payload;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

/**
 * Asks for a page of the call log: limit calls from offset.
 */
public class CallHistoryRequest extends RpcObject implements RpcRequest<CallHistoryResponse> {

    public static final int CLASS_ID = 0x5dbb04db;

    public int offset;
    public int limit;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        offset = stream.readInt(exception);
        limit = stream.readInt(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeInt(offset);
        stream.writeInt(limit);
    }

    @Override
    public CallHistoryResponse parseResponse(DataStream stream, int constructor, boolean exception) {
        return CallHistoryResponse.read(stream, constructor, exception);
    }
}
