/*
 * Reply record of fromId, limit and offset, written after its class id and read back in the same
 * long, int, int order.
 */
package messages;

import transport.DataStream;
import rpc.RpcObject;

public class MessageRange extends RpcObject {



    public long fromId;
    public int limit;
    public int offset;

    @Override
    public void writeTo(DataStream output) {
        output.writeInt(getClassId());
        output.writeLong(fromId);
        output.writeInt(limit);
        output.writeInt(offset);
    }

    @Override
    public int getClassId() {
        return -1380011647;
    }

    @Override
    public void readFrom(DataStream input, boolean p) {
        // The class id is not read here; the caller has already consumed it to pick this type.
        this.fromId = input.readLong(p);
        this.limit = input.readInt(p);
        this.offset = input.readInt(p);
    }
}
