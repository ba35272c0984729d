package app.wire2;

import transport.DataStream;

/**
 * Writes a counted idList, then qts and date. readFrom appends to idList rather than replacing it.
 */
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
    public void readFrom( DataStream stream, boolean debug ) {
        int size = stream.readInt( debug );
        for ( int i = 0; i < size; i++ ) {
            long item = stream.readLong( debug );
            idList.add( item );
        }
        qts = stream.readLong( debug );
        date = stream.readInt( debug );
    }
}
