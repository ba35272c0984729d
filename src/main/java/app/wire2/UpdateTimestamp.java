package app.wire2;

import transport.DataStream;

/**
 * Update whose body is a single long, stored in Update's shared callId field and read back from
 * the same position.
 */
public class UpdateTimestamp extends Update {
    @Override
    public void writeTo( DataStream stream ) {
        stream.writeInt( getClassId() );
        stream.writeLong( callId );
    }

    @Override
    public int getClassId() {
        return -911377478;
    }

    @Override
    public void readFrom( DataStream stream, boolean exception ) {
        callId = stream.readLong( exception );
    }
}
