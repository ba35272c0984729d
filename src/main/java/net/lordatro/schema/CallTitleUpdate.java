/*
 * Request that sets bit 1 of flags from isEnabled, stores the result back in flags, and writes
 * flags, date and title. Message.create parses any reply.
 */
package net.lordatro.schema;

import app.wire2.Message;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class CallTitleUpdate extends RpcObject implements RpcRequest<Message> {
    public long date;
    public boolean isEnabled;
    public String title;
    public int flags;

    @Override
    public void writeTo(DataStream dataStream) {
        int i;
        dataStream.writeInt(getClassId());
        // Other bits pass through, so flags 6 becomes 7 when isEnabled is true and stays 6 when it
        // is false. title is written whatever the flags.
        if (this.isEnabled) {
            i = this.flags | 1;
        } else {
            i = this.flags & (-2);
        }
        this.flags = i;
        dataStream.writeInt(i);
        dataStream.writeLong(this.date);
        dataStream.writeString(this.title);
    }

    @Override
    public int getClassId() {
        return -969368282;
    }

    @Override
    public Message parseResponse(DataStream dataStream, int constructor, boolean exception) {
        return Message.create(dataStream, constructor, exception);
    }
}
