/*
 * Update holding pts, qts and date, written after its class id as long, long and int. readFrom
 * reads them back in exactly that order.
 */
package app.wire2;

import transport.DataStream;

public class PtsStateUpdate extends Update {
    @Override
    public void writeTo( DataStream stream ) {
        stream.writeInt( getClassId() );
        stream.writeLong( pts );
        stream.writeLong( qts );
        stream.writeInt( date );
    }

    @Override
    public int getClassId() {
        return 734000177;
    }

    @Override
    public void readFrom( DataStream stream, boolean exception ) {
        pts = stream.readLong( exception );
        qts = stream.readLong( exception );
        date = stream.readInt( exception );
    }
}
