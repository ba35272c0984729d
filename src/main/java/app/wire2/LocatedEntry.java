/*
 * An Update written as peer, maxId, qts, date. This order differs from IdListEntry's, and readFrom
 * must keep it the same as writeTo.
 */
package app.wire2;

import peers.Location2;
import transport.DataStream;

public class LocatedEntry extends Update{
    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        peer.writeTo(stream);
        stream.writeLong(maxId);
        stream.writeLong(qts);
        stream.writeInt(date);
    }

    @Override
    public int getClassId() {
        return 0x84c6783d;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        peer = Location2.read(stream, stream.readInt(exception), exception);
        maxId = stream.readLong(exception);
        qts = stream.readLong(exception);
        date = stream.readInt(exception);
    }
}
