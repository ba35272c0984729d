/*
 * Shared fields of history requests, whose replies MessageBatch.read parses; subclasses supply the
 * class id and the write order.
 */
package messages;

import peers.Location2;
import transport.DataStream;
import rpc.RpcObject;
import rpc.RpcRequest;

public abstract class MessageHistoryRequest extends RpcObject implements RpcRequest<MessageBatch> {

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
