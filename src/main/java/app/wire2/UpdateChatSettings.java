/*
 * Update carrying chat settings: a flags word whose bit 0 mirrors enabled and whose bit 1 says an
 * int value follows. Then come title, about, a photo object and a list of Variant entities.
 * writeTo folds enabled into flags before writing, so calling it changes the flags field. readFrom
 * derives enabled from the flags it reads.
 */
package app.wire2;

import java.util.ArrayList;
import app.wire.core.Variant;
import net.tl.TlObject;
import transport.DataStream;

public class UpdateChatSettings extends Update {
    public int flags;
    public boolean enabled;
    public int value;
    public String title;
    public String about;
    public TlObject photo;
    public ArrayList<Variant> entities = new ArrayList<>();

    @Override
    public void writeTo( DataStream stream ) {
        stream.writeInt( getClassId() );
        // bit 0 of flags carries the enabled state
        flags = enabled ? ( flags | 1 ) : ( flags & ~1 );
        stream.writeInt( flags );
        // Bit 1 is set only by whoever fills flags. With flags 3, value is written; with flags 1
        // it is skipped, and readFrom leaves value as it was.
        if ( ( flags & 2 ) != 0 ) {
            stream.writeInt( value );
        }
        stream.writeString( title );
        stream.writeString( about );
        photo.writeTo( stream );
        int size = entities.size();
        stream.writeInt( size );
        for ( int i = 0; i < size; i++ ) {
            entities.get( i ).writeTo( stream );
        }
    }

    @Override
    public int getClassId() {
        return -1672328760;
    }

    @Override
    public void readFrom( DataStream stream, boolean exception ) {
        flags = stream.readInt( exception );
        enabled = ( flags & 1 ) != 0;
        if ( ( flags & 2 ) != 0 ) {
            value = stream.readInt( exception );
        }
        title = stream.readString( exception );
        about = stream.readString( exception );
        photo = TlObject.readObject( stream, stream.readInt( exception ), exception );
        int size = stream.readInt( exception );
        for ( int i = 0; i < size; i++ ) {
            Variant item = Variant.readVariant( stream, stream.readInt( exception ), exception );
            // A null entity ends reading at once. entities keeps the items read so far, and any
            // later items stay unread in the stream.
            if ( item == null ) {
                return;
            }
            entities.add( item );
        }
    }
}
