/*
 * Update pairing a chat id with a CallInfo. The body is chatId as a long followed by the call
 * object, read by handing its constructor id to CallInfo.read. toString prints both fields.
 */
package app.wire2;

import net.lordatro.schema.CallInfo;
import transport.DataStream;

public class UpdateRoom extends Update {
    public long chatId;
    public CallInfo call;

    @Override
    public void writeTo( DataStream stream ) {
        stream.writeInt( getClassId() );
        stream.writeLong( chatId );
        call.writeTo( stream );
    }

    @Override
    public int getClassId() {
        return -558901109;
    }

    @Override
    public String toString() {
        return "UpdateRoom{" +
                "chat_id=" + chatId +
                ", call=" + call +
                '}';
    }

    @Override
    public void readFrom( DataStream stream, boolean exception ) {
        chatId = stream.readLong( exception );
        call = CallInfo.read( stream, stream.readInt( exception ), exception );
    }
}
