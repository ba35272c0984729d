/*
 * Request carrying a list of message ids. It writes its class id, the count and each id as a long,
 * and turns the reply into a MessageBatch through MessageBatch.read using the reply's tag.
 */
package protocol;

import java.util.ArrayList;

import messages.MessageBatch;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class IdListHolder extends RpcObject implements RpcRequest<MessageBatch> {
    @Override
    public int getClassId() {
        return 199586793;
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeInt(ids.size());
        for (Long id : ids) stream.writeLong(id);
    }

    @Override
    public MessageBatch parseResponse(DataStream stream, int tag, boolean exact) {
        return MessageBatch.read(stream, tag, exact);
    }

    /**
     * Each entry is unboxed to a long when written, so no entry may be null.
     */
    public ArrayList<Long> ids = new ArrayList<>();
}
