/*
 * An Update written as a chat, qts and date. The chat is parsed with protocol.Message.read, not
 * with this package's Message, and writeTo needs chat to be non-null.
 */
package app.wire2;

import protocol.Message;
import transport.DataStream;

public class SignedEntry extends Update{

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        chat.writeTo(stream);
        stream.writeLong(qts);
        stream.writeInt(date);
    }

    @Override
    public int getClassId() {
        return 0x9503a474;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        chat = Message.read(stream, stream.readInt(exception), exception);
        qts = stream.readLong(exception);
        date = stream.readInt(exception);
    }
}
