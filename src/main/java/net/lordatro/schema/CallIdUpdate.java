/*
 * Request whose body is just its constructor id followed by callId as a long. Any reply is handed
 * to Message.create along with its constructor id and the exception flag.
 */
package net.lordatro.schema;

import app.wire2.Message;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class CallIdUpdate extends RpcObject implements RpcRequest<Message> {
    public long callId;

    @Override
    public void writeTo(DataStream dataStream) {
        dataStream.writeInt(getClassId());
        dataStream.writeLong(this.callId);
    }

    @Override
    public int getClassId() {
        return 773711927;
    }

    @Override
    public Message parseResponse(DataStream dataStream, int constructor, boolean exception) {
        return Message.create(dataStream, constructor, exception);
    }
}
