/*
 * Request that writes its class id, then the offset long and then the string, in that order, and
 * builds its reply with Envelope.create from the same stream.
 */
package app.payload;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;
import wire2.Envelope;

public class LongTextPayload extends RpcObject implements RpcRequest<Envelope> {
    public long offset;
    public String text;

    @Override
    public void writeTo(DataStream out) {
        out.writeInt(getClassId());
        out.writeLong(offset);
        out.writeString(text);
    }

    @Override
    public int getClassId() {
        return -1357881238;
    }

    @Override
    public Envelope parseResponse(DataStream in, int constructor, boolean boxed) {
        return Envelope.create(in, constructor, boxed);
    }

}
