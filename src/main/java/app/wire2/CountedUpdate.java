/*
 * An Update2 whose body is the header's height then width. readFrom makes a new Stats that holds
 * only those two values, and writeTo needs header to be non-null.
 */
package app.wire2;

import transport.DataStream;

public class CountedUpdate extends Update2{
    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeInt(header.height);
        stream.writeInt(header.width);
    }

    @Override
    public int getClassId() {
        return 0xb4902e6a;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        header = new Stats();
        header.height = stream.readInt(exception);
        header.width = stream.readInt(exception);
    }
}
