/*
 * Request whose body is its constructor id, then timestamp as a long, then count as an int, which
 * is the reverse of field order. Message.create parses any reply, given its constructor id and
 * exception flag.
 */
package net.lordatro.schema;

import app.wire2.Message;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class CallAckUpdate extends RpcObject implements RpcRequest<Message> {
    public int count;
    public long timestamp;

    @Override
    public void writeTo(DataStream dataStream) {
        dataStream.writeInt(getClassId());
        dataStream.writeLong(this.timestamp);
        dataStream.writeInt(this.count);
    }

    @Override
    public int getClassId() {
        return 551247475;
    }

    @Override
    public Message parseResponse(DataStream dataStream, int constructor, boolean exception) {
        return Message.create(dataStream, constructor, exception);
    }
}
