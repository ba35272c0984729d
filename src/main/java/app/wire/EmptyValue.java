/*
 * A request with no payload beyond its class id; Envelope.create decodes the reply from the given
 * tag and stream.
 */
package app.wire;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;
import wire2.Envelope;

public class EmptyValue extends RpcObject implements RpcRequest<Envelope>  {

    public void writeTo(final DataStream stream) {
        stream.writeInt(getClassId());
    }

    public int getClassId() {
        return 0x51AA9585;
    }

    public Envelope parseResponse(final DataStream stream, final int tag, final boolean isTag) {
        return Envelope.create(stream, tag, isTag);
    }     
}
