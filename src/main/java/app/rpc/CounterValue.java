/*
 * Request carrying a single int after its class id, with the reply decoded through
 * Envelope.create.
 */
package app.rpc;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;
import wire2.Envelope;

public class CounterValue extends RpcObject implements RpcRequest<Envelope> {

    public int value;

    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        s.writeInt(value);
    }

    @Override
    public int getClassId() {
        return 1877463585;
    }

    @Override
    public Envelope parseResponse(DataStream s, int magic, boolean exact) {
        return Envelope.create(s, magic, exact);
    }
}
