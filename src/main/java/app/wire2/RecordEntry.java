package app.wire2;

import transport.DataStream;

/**
 * Update carrying a new state counter (pts) and its date.
 */
public class RecordEntry extends Update {

    public static final int CLASS_ID = 1836107490;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        pts = stream.readLong(exception);
        date = stream.readInt(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeLong(pts);
        stream.writeInt(date);
    }
}
