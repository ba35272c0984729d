/*
 * Request carrying a peer and a read flag, written as class id, peer, then the boolean; its reply
 * must be a MessageRange.
 */
package messages;

import peers.Location2;
import transport.DataStream;
import rpc.RpcObject;
import rpc.RpcRequest;

public class MarkReadRequest extends RpcObject implements RpcRequest<MessageRange> {



    public Location2 peer;
    public boolean read;

    @Override
    public void writeTo(DataStream output) {

        output.writeInt(getClassId());
        peer.writeTo(output);
        output.writeBoolean(read);
    }

    @Override
    public int getClassId() {
        return -539465248;
    }

    @Override
    public MessageRange parseResponse(DataStream input, int constructorId, boolean p) {

        MessageRange response;

        switch (constructorId) {
            case -1380011647:
                response = new MessageRange();
                break;
            default:
                // Any other id fails hard with p true or yields null with p false; only on the
                // matching id is the range body read.
                if (p) {
                    throw new AssertionError();
                }
                return null;
        }

        response.readFrom(input, p);

        return response;
    }
}
