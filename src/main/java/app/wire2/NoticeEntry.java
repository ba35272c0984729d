package app.wire2;

import peers.Location2;
import transport.DataStream;

/**
 * Update that a dialog was read up to maxId.
 */
public class NoticeEntry extends Update {

    public static final int CLASS_ID = -757904370;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        peer = Location2.read(stream, stream.readInt(exception), exception);
        maxId = stream.readLong(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        peer.writeTo(stream);
        stream.writeLong(maxId);
    }
}
