package app.wire2;

import transport.DataStream;

/**
 * Update with two longs: the first goes into the shared pts field and the second into its own
 * field. Both are read back in that order.
 */
public class UpdateTwoLongs extends Update {
    public long second;

    @Override
    public void writeTo( DataStream stream ) {
        stream.writeInt( getClassId() );
        stream.writeLong( pts );
        stream.writeLong( second );
    }

    @Override
    public int getClassId() {
        return -871129100;
    }

    @Override
    public void readFrom( DataStream stream, boolean exception ) {
        pts = stream.readLong( exception );
        second = stream.readLong( exception );
    }
}
