package app.wire2;

import transport.DataStream;

/**
 * Update about one user at a time: userId and date.
 */
public class EventEntry extends Update {

    public static final int CLASS_ID = -1327238671;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        userId = stream.readInt(exception);
        date = stream.readInt(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeInt(userId);
        stream.writeInt(date);
    }
}
