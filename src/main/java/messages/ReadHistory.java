/*
 * Request that sends a peer and maxId after its class id and expects a MessageRange reply, parsed
 * only when the id matches.
 */
package messages;

import peers.Location2;
import transport.DataStream;
import rpc.RpcObject;
import rpc.RpcRequest;

public class ReadHistory extends RpcObject implements RpcRequest<MessageRange> {



    public Location2 peer;
    public long maxId;

    @Override
    public void writeTo(DataStream output) {
        output.writeInt(getClassId());
        peer.writeTo(output);
        // maxId follows the peer as a long.
        output.writeLong(maxId);
    }

    @Override
    public int getClassId() {
        return -82043866;
    }

    @Override
    public String toString() {
        return "ReadHistory{" +
                "peer=" + peer +
                ", maxId=" + maxId +
                "}";
    }

    @Override
    public MessageRange parseResponse(DataStream input, int constructorId, boolean p) {

        MessageRange response;

        switch (constructorId) {
            case -1380011647:
                response = new MessageRange();
                break;
            default:
                // With p true a mismatched id is an AssertionError; with p false the method
                // returns null and leaves the body unread.
                if (p) {
                    throw new AssertionError();
                }
                return null;
        }

        response.readFrom(input, p);

        return response;
    }

}
