/*
 * Request that writes type, messageId, limit and then the peer after its class id; its reply is
 * parsed as a MessageBatch.
 */
package messages;

import peers.Location2;
import transport.DataStream;
import rpc.RpcObject;
import rpc.RpcRequest;

public class PeerRequest extends RpcObject implements RpcRequest<MessageBatch> {

    public int type;
    public Location2 peer;
    public long messageId;
    public int limit;

    /**
     * Maps type 1 through 5 to that value plus one, and any other value, such as 0 or 6, to -1;
     * for example 3 gives 4.
     */
    public static int toLayer(int type) {
        switch (type) {
            default:
                return -1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 5;
            case 5:
                return 6;

        }
    }

    @Override
    public void writeTo(DataStream output) {
        output.writeInt(getClassId());
        output.writeInt(type);
        output.writeLong(messageId);
        output.writeInt(limit);
        // The peer goes last here, after the fixed-size fields.
        peer.writeTo(output);
    }

    @Override
    public int getClassId() {
        return -872126893;
    }

    @Override
    public MessageBatch parseResponse(DataStream input, int constructorId, boolean p) {

        return MessageBatch.read(input, constructorId, p);
    }

}
