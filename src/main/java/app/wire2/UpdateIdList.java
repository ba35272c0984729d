/*
 * Update whose body is a count and that many longs from idList, then qts as a long and date as an
 * int. readFrom reads them in this order and appends the ids to the existing list.
 */
package app.wire2;

import transport.DataStream;

public class UpdateIdList extends Update {
    @Override
    public void writeTo( DataStream stream ) {
        stream.writeInt( getClassId() );
        stream.writeInt( idList.size() );
        for ( Long item : idList ) {
            stream.writeLong( item );
        }
        stream.writeLong( qts );
        stream.writeInt( date );
    }

    @Override
    public int getClassId() {
        return -672885614;
    }

    @Override
    public void readFrom( DataStream stream, boolean exception ) {
        int size = stream.readInt( exception );
        for ( int i = 0; i < size; i++ ) {
            long item = stream.readLong( exception );
            idList.add( item );
        }
        qts = stream.readLong( exception );
        date = stream.readInt( exception );
    }
}
