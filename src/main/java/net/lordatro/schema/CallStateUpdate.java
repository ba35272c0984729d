/*
 * Request that packs canSpeak, canInvite and isRecording into bits 1, 2 and 4 of flags, then
 * writes flags, timestamp and count. Message.create parses any reply.
 */
package net.lordatro.schema;

import app.wire2.Message;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class CallStateUpdate extends RpcObject implements RpcRequest<Message> {
    public boolean canInvite;
    public boolean canSpeak;
    public int count;
    public boolean isRecording;
    public long timestamp;
    public int flags;

    @Override
    public void writeTo(DataStream dataStream) {
        int i;
        dataStream.writeInt(getClassId());
        // Those three bits are forced to match the booleans while other bits pass through, and the
        // result is stored back in flags. For example, flags 8 with canSpeak and isRecording true
        // and canInvite false becomes 9, then 9, then 13.
        if (this.canSpeak) {
            i = this.flags | 1;
        } else {
            i = this.flags & (-2);
        }
        this.flags = i;
        if (this.canInvite) {
            i |= 2;
        } else {
            i &= -3;
        }
        this.flags = i;
        if (this.isRecording) {
            i |= 4;
        } else {
            i &= -5;
        }
        this.flags = i;
        dataStream.writeInt(i);
        dataStream.writeLong(this.timestamp);
        dataStream.writeInt(this.count);
    }

    @Override
    public int getClassId() {
        return -1737271451;
    }

    @Override
    public Message parseResponse(DataStream dataStream, int constructor, boolean exception) {
        return Message.create(dataStream, constructor, exception);
    }
}
