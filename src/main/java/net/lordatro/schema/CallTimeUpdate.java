/*
 * Request whose body is its constructor id, timestamp as a long and flags as an int. Flags are
 * written exactly as set, with no bits derived from other fields, and Envelope.create parses any
 * reply.
 */
package net.lordatro.schema;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;
import wire2.Envelope;

public class CallTimeUpdate extends RpcObject implements RpcRequest<Envelope> {
    public int flags;
    public long timestamp;

    @Override
    public void writeTo(DataStream dataStream) {
        dataStream.writeInt(getClassId());
        dataStream.writeLong(this.timestamp);
        dataStream.writeInt(this.flags);
    }

    @Override
    public int getClassId() {
        return -1422311862;
    }

    @Override
    public Envelope parseResponse(DataStream dataStream, int constructor, boolean exception) {
        return Envelope.create(dataStream, constructor, exception);
    }
}
