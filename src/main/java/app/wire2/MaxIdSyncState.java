/*
 * Update carrying a peer and a max id. writeTo emits the class id, the peer and maxId, and then,
 * only when maxId is -1, a count and that many longs from idList. readFrom follows the same order,
 * starting after the caller has consumed the class id.
 */
package app.wire2;

import peers.Location2;
import transport.DataStream;
import app.util.AppLog;

public class MaxIdSyncState extends Update {
    @Override
    public void writeTo( DataStream stream ) {
        stream.writeInt( getClassId() );
        peer.writeTo( stream );
        stream.writeLong( maxId );
        // a max id of -1 means an explicit id list follows
        if ( maxId == -1 ) {
            stream.writeInt( idList.size() );
            for ( Long item : idList ) {
                stream.writeLong( item );
            }
        }
    }

    @Override
    public int getClassId() {
        return 1088312792;
    }

    @Override
    public void readFrom( DataStream stream, boolean exception ) {
        // The peer's own constructor id is read first and handed to Location2.read, which reads
        // the peer body.
        peer = Location2.read( stream, stream.readInt( exception ), exception );
        maxId = stream.readLong( exception );
        if ( maxId == -1 ) {
            int size = stream.readInt( exception );
            for ( int i = 0; i < size; i++ ) {
                long id = stream.readLong( exception );
                // Ids are appended to the list created with the object, so any entries already
                // present stay ahead of them.
                idList.add( id );
            }
        }
        AppLog.logMessage( "Deserializing maxId " + maxId + ";; arr obj " + idList.size() + " " + idList );
    }
}
