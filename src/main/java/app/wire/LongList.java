/*
 * A request that sends a list of longs as its class id, the element count, and then each value in
 * list order; Envelope.create decodes the reply.
 */
package app.wire;

import java.util.ArrayList;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;
import wire2.Envelope;

public class LongList extends RpcObject implements RpcRequest<Envelope> {

    public ArrayList<Long> values = new ArrayList<>();

    public void writeTo(final DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeInt(values.size());
        for (final Long values_entry : values) {
            // Auto-unboxing here throws NullPointerException if an element is null.
            stream.writeLong(values_entry);
        }
    }

    public int getClassId() {
        return 0xE37668FA;
    }

    public Envelope parseResponse(final DataStream stream, final int tag, final boolean isTag) {
        return Envelope.create(stream, tag, isTag);
    }
}
