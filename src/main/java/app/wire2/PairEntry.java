/*
 * An Update written as its class id, then pts, qts and date; readFrom reads the same three fields
 * in the same order.
 */
package app.wire2;

import transport.DataStream;

public class PairEntry extends Update{
    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeLong(pts);
        stream.writeLong(qts);
        stream.writeInt(date);
    }

    @Override
    public int getClassId() {
        return 0xc2b8c971;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        pts = stream.readLong(exception);
        qts = stream.readLong(exception);
        date = stream.readInt(exception);
    }
}
