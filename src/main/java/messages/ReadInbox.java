/*
 * Request written as class id, maxId, startOffset and limit, whose reply is a MessageIdList
 * holding either ids or a count.
 */
package messages;

import transport.DataStream;
import rpc.RpcObject;
import rpc.RpcRequest;

public class ReadInbox extends RpcObject implements RpcRequest<MessageIdList> {

    public long maxId;
    public int startOffset;
    public int limit;

    @Override
    public void writeTo(DataStream output) {
        output.writeInt(getClassId());
        output.writeLong(maxId);
        output.writeInt(startOffset);
        output.writeInt(limit);
    }

    @Override
    public int getClassId() {
        return 261021278;
    }

    @Override
    public MessageIdList parseResponse(DataStream input, int constructorId, boolean p) {

        MessageIdList response;

        switch (constructorId) {
            case -2016852318:
                response = new MessageIdList();
                break;
            default:
                // A mismatched reply id throws AssertionError when p is true, else null is
                // returned with nothing more read.
                if (p) {
                    throw new AssertionError();
                }
                return null;
        }

        response.readFrom(input, p);

        return response;
    }
}
