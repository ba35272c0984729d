/*
 * A request that writes one boolean after its class id; the reply goes to Envelope.create with the
 * tag and isTag flag unchanged.
 */
package app.wire;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;
import wire2.Envelope;

public class BooleanValue extends RpcObject implements RpcRequest<Envelope> {

    public boolean flag;

    public void writeTo(final DataStream stream) {
        stream.writeInt(getClassId());
        stream.j(flag);
    }

    public int getClassId() {
        return 0xFC7A24F0;
    }

    public Envelope parseResponse(final DataStream stream, final int tag, final boolean isTag) {
        return Envelope.create(stream, tag, isTag);
    }
}
