/*
 * Request that writes its class id and then one long, and hands the reply stream, constructor id
 * and boxed flag to Envelope.create.
 */
package app.payload;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;
import wire2.Envelope;

public class LongPayload extends RpcObject implements RpcRequest<Envelope> {
    public long value;

    @Override
    public void writeTo(DataStream out) {
        out.writeInt(getClassId());
        out.writeLong(value);
    }

    @Override
    public int getClassId() {
        return -662590722;
    }

    @Override
    public Envelope parseResponse(DataStream in, int constructor, boolean boxed) {
        return Envelope.create(in, constructor, boxed);
    }

}
