/*
 * Update carrying a peer and an id list: the body is the peer object, a count, then that many
 * longs. readFrom reads the peer through Location2.read using its constructor id, then appends the
 * ids to the existing idList.
 */
package app.wire2;

import peers.Location2;
import transport.DataStream;

public class UpdateUsersIds extends Update {
    @Override
    public void writeTo( DataStream stream ) {
        stream.writeInt( getClassId() );
        peer.writeTo( stream );
        stream.writeInt( idList.size() );
        for ( Long item : idList ) {
            stream.writeLong( item );
        }
    }

    @Override
    public int getClassId() {
        return -1907293932;
    }

    @Override
    public void readFrom( DataStream stream, boolean exception ) {
        peer = Location2.read( stream, stream.readInt( exception ), exception );
        int size = stream.readInt( exception );
        for ( int i = 0; i < size; i++ ) {
            long item = stream.readLong( exception );
            idList.add( item );
        }
    }
}
