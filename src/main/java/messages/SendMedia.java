/*
 * Media send request whose body is flags, peer, text, randomId and then the media object, in that
 * order; the reply is a MessageBatch.
 */
package messages;

import peers.Location2;
import transport.DataStream;
import app.wire.InputObject;
import rpc.RpcObject;
import rpc.RpcRequest;

public class SendMedia extends RpcObject implements RpcRequest<MessageBatch> {

    public int flags;
    public Location2 peer;
    public String text;
    public long randomId;
    public InputObject media;

    @Override
    public void writeTo(DataStream output) {
        output.writeInt(getClassId());
        output.writeInt(flags);
        peer.writeTo(output);
        output.writeString(text);
        output.writeLong(randomId);
        // media goes last and writes itself, so whatever it emits follows randomId.
        media.writeTo(output);
    }

    @Override
    public int getClassId() {
        return 1156224846;
    }

    @Override
    public MessageBatch parseResponse(DataStream input, int constructorId, boolean p) {
        return MessageBatch.read(input, constructorId, p);
    }
}
