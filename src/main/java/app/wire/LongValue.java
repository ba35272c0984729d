/*
 * A request that writes one long after its class id; Envelope.create decodes the reply with the
 * tag and isTag flag unchanged.
 */
package app.wire;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;
import wire2.Envelope;

public class LongValue extends RpcObject implements RpcRequest<Envelope> {

    public long value;

    public void writeTo(final DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeLong(value);
    }

    public int getClassId() {
        return 0x7BFFCF64;
    }

    public Envelope parseResponse(final DataStream stream, final int tag, final boolean isTag) {
        return Envelope.create(stream, tag, isTag);
    }
}
