package messages;

import app.geo.Location2;
import transport.DataStream;
import rpc.RpcObject;
import rpc.RpcRequest;

/**
 * Shared fields and reply parsing for history requests; GetMessageHistoryV2 writes the fields.
 */
public class MessageHistoryRequest extends RpcObject implements RpcRequest<MessageBatch> {

    public Location2 peer;
    public int addOffset;
    public int limit;
    public long maxId;
    public int offsetDate;

    @Override
    public MessageBatch parseResponse(DataStream input, int constructorId, boolean p) {
        return MessageBatch.read(input, constructorId, p);
    }

}
