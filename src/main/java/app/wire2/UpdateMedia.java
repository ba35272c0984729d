/*
 * Update wrapping a GroupData object. The body is just that object, whose own constructor id is
 * read and handed to GroupData.read.
 */
package app.wire2;

import app.protocol.GroupData;
import transport.DataStream;

public class UpdateMedia extends Update {
    public GroupData media;

    @Override
    public void writeTo( DataStream stream ) {
        stream.writeInt( getClassId() );
        media.writeTo( stream );
    }

    @Override
    public int getClassId() {
        return 1575308283;
    }

    @Override
    public void readFrom( DataStream stream, boolean exception ) {
        media = GroupData.read( stream, stream.readInt( exception ), exception );
    }
}
