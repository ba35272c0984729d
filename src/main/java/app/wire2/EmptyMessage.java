/*
 * A Message with no body: only its class id is written, and readFrom consumes nothing.
 */
package app.wire2;

import transport.DataStream;

public class EmptyMessage extends Message{
    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
    }

    @Override
    public int getClassId() {
        return 0xc43d3196;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {

    }
}
