/*
 * Text send request written as class id, flags, text, the peer object and randomId; its reply is
 * parsed as a MessageBatch.
 */
package messages;

import transport.DataStream;
import app.wire.InputObject;
import rpc.RpcObject;
import rpc.RpcRequest;

public class SendText extends RpcObject implements RpcRequest<MessageBatch> {

    public int flags;
    public String text;
    public InputObject peer;
    public long randomId;

    @Override
    public void writeTo(DataStream output) {
        output.writeInt(getClassId());
        output.writeInt(flags);
        output.writeString(text);
        // The peer here is an InputObject, not a Location2, and sits between text and randomId.
        peer.writeTo(output);
        output.writeLong(randomId);
    }

    @Override
    public int getClassId() {
        return 1936938187;
    }

    @Override
    public MessageBatch parseResponse(DataStream input, int constructorId, boolean p) {
        return MessageBatch.read(input, constructorId, p);
    }
}
