/*
 * Update carrying a user id, an Action and a list of IdListBase items. writeTo emits the class id,
 * userId, the action, a count and each item. readFrom reverses this; each nested object has its
 * constructor id read before the type-specific reader decodes its body.
 */
package app.wire2;

import java.util.ArrayList;
import app.wire.schema.Action;
import app.wire.schema.IdListBase;
import transport.DataStream;

public class UpdateCallList extends Update {
    public Action info;
    public ArrayList<IdListBase> items = new ArrayList<>();

    @Override
    public void writeTo( DataStream stream ) {
        stream.writeInt( getClassId() );
        stream.writeInt( userId );
        info.writeTo( stream );
        stream.writeInt( items.size() );
        for ( IdListBase item : items ) {
            item.writeTo( stream );
        }
    }

    @Override
    public int getClassId() {
        return 1259465778;
    }

    @Override
    public void readFrom( DataStream stream, boolean exception ) {
        userId = stream.readInt( exception );
        info = Action.readAction( stream, stream.readInt( exception ), exception );
        int size = stream.readInt( exception );
        for ( int i = 0; i < size; i++ ) {
            // Each item's constructor id is read first and passed to readIdList, and the result is
            // appended to the list created with the object.
            items.add( IdListBase.readIdList( stream, stream.readInt( exception ), exception ) );
        }
    }
}
