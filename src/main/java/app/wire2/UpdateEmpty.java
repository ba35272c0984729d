/*
 * Update with no body: only its class id is written, and readFrom consumes nothing.
 */
package app.wire2;

import transport.DataStream;

public class UpdateEmpty extends Update {
    @Override
    public void writeTo( DataStream stream ) {
        stream.writeInt( getClassId() );
    }

    @Override
    public int getClassId() {
        return 6175059;
    }

    @Override
    public void readFrom( DataStream stream, boolean exception ) {
    }
}
