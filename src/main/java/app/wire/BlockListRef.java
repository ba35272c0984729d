/*
 * A request with no fields beyond its class id, whose response is a BlockList. parseResponse
 * accepts only one response tag; any other tag throws AssertionError when isTag is set and returns
 * null otherwise.
 */
package app.wire;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class BlockListRef extends RpcObject implements RpcRequest<BlockList> {

    public void writeTo(final DataStream stream) {
        stream.writeInt(getClassId());
    }

    public int getClassId() {
        return 0xF2CBD622;
    }

    public BlockList parseResponse(final DataStream stream, final int tag, final boolean isTag) {
        if (tag != 0x9F07DD3B) {
            if (isTag)
                throw new AssertionError();
            else
                return null;
        }
        final BlockList tlResult = new BlockList();
        tlResult.readFrom(stream, isTag);
        return tlResult;
    }
}
