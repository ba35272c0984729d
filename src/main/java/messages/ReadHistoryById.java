/*
 * Request carrying only maxId after its class id, with a MessageRange reply.
 */
package messages;

import transport.DataStream;
import rpc.RpcObject;
import rpc.RpcRequest;

public class ReadHistoryById extends RpcObject implements RpcRequest<MessageRange> {



    public long maxId;

    @Override
    public void writeTo(DataStream output) {
        output.writeInt(getClassId());
        output.writeLong(maxId);
    }

    @Override
    public int getClassId() {
        return -352978443;
    }

    @Override
    public MessageRange parseResponse(DataStream input, int constructorId, boolean p) {

        MessageRange response;

        switch (constructorId) {
            case -1380011647:
                response = new MessageRange();
                break;
            default:
                // An id other than the MessageRange id throws when p is true and returns null
                // otherwise; only a match reads fromId, limit and offset.
                if (p) {
                    throw new AssertionError();
                }
                return null;
        }

        response.readFrom(input, p);

        return response;
    }

}
