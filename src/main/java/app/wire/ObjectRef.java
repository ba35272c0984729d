/*
 * A request made of its class id alone, whose response must be an IntResult. parseResponse accepts
 * only one tag; any other tag throws AssertionError when isTag is set and returns null otherwise.
 */
package app.wire;

import rpc.IntResult;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class ObjectRef extends RpcObject implements RpcRequest<IntResult> {

    public void writeTo(final DataStream stream) {
        stream.writeInt(getClassId());
    }

    public int getClassId() {
        return 0x0FF2CDDF;
    }

    public IntResult parseResponse(final DataStream stream, final int tag, final boolean isTag) {
        if (tag != 0xF6868CA7) {
            if (isTag)
                throw new AssertionError();
            else
                return null;
        }
        final IntResult tlResult = new IntResult();
        tlResult.readFrom(stream, isTag);
        return tlResult;
    }
}
