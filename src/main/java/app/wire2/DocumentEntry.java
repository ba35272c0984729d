/*
 * An Update wrapping one GroupData. It writes its class id and the document, and it reads by
 * passing the nested class id to GroupData.read.
 */
package app.wire2;

import app.protocol.GroupData;
import transport.DataStream;

public class DocumentEntry extends Update {
    public GroupData document;
    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        document.writeTo(stream);
    }

    @Override
    public int getClassId() {
        return 0x70da8351;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        document = GroupData.read(stream, stream.readInt(exception), exception);
    }
}
