/*
 * Request sent as its class id, then chatId, flags and the peer, in that order; its reply goes to
 * MessageBatch.read, so either batch form may come back.
 */
package messages;

import peers.Location2;
import transport.DataStream;
import rpc.RpcObject;
import rpc.RpcRequest;

public class ChatRequest extends RpcObject implements RpcRequest<MessageBatch> {

    public int flags;
    public Location2 peer;
    public long chatId;

    @Override
    public void writeTo(DataStream output) {
        output.writeInt(getClassId());
        output.writeLong(chatId);
        output.writeInt(flags);
        peer.writeTo(output);
    }

    @Override
    public int getClassId() {
        return 535599763;
    }

    @Override
    public MessageBatch parseResponse(DataStream input, int constructorId, boolean p) {
        return MessageBatch.read(input, constructorId, p);
    }
}
