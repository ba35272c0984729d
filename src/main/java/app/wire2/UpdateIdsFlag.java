/*
 * Update holding an id list and a boolean. writeTo emits the class id, a count, each id as a long
 * and then the flag. readFrom appends the ids to idList before reading the flag.
 */
package app.wire2;

import transport.DataStream;

public class UpdateIdsFlag extends Update {
    public boolean flag;

    @Override
    public void writeTo( DataStream stream ) {
        stream.writeInt( getClassId() );
        stream.writeInt( idList.size() );
        for ( Long item : idList ) {
            stream.writeLong( item );
        }
        stream.writeBool( flag );
    }

    @Override
    public int getClassId() {
        return 187981806;
    }

    @Override
    public void readFrom( DataStream stream, boolean exception ) {
        int size = stream.readInt( exception );
        for ( int i = 0; i < size; i++ ) {
            long item = stream.readLong( exception );
            idList.add( item );
        }
        flag = stream.readBool( exception );
    }
}
