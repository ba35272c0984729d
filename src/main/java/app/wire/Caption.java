/*
 * A request that sends one string after its class id; the reply is not checked here but is decoded
 * by Envelope.create from the tag and stream.
 */
package app.wire;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;
import wire2.Envelope;

public class Caption extends RpcObject implements RpcRequest<Envelope> {

    public String text;

    public void writeTo(final DataStream stream) {
        stream.writeInt(getClassId());
        stream.g(text);
    }

    public int getClassId() {
        return 0x459C6FC2;
    }

    public Envelope parseResponse(final DataStream stream, final int tag, final boolean isTag) {
        return Envelope.create(stream, tag, isTag);
    }
}
