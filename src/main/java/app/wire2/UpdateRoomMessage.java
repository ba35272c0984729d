/*
 * Message variant with a shorter header of rank, endTime, offset, span and level. Optional parts
 * follow, selected by rank: bit 7 (128) adds a style object, bit 2 an attachment list, and bit 11
 * (2048) width and height. The style comes before the attachments on the wire even though its bit
 * is higher, and readFrom keeps that order.
 */
package app.wire2;

import java.util.ArrayList;
import app.wire.core.Variant;
import net.tl.TlObject;
import transport.DataStream;

public class UpdateRoomMessage extends Message {
    @Override
    public void writeTo( DataStream stream ) {
        stream.writeInt( getClassId() );
        stream.writeInt( rank );
        stream.writeLong( endTime );
        stream.writeLong( offset );
        stream.writeInt( span );
        stream.writeInt( level );
        if ( ( rank & 128 ) != 0 ) {
            style.writeTo( stream );
        }
        if ( ( rank & 4 ) != 0 ) {
            stream.writeInt( attachments.size() );
            for ( Variant item : attachments ) {
                item.writeTo( stream );
            }
        }
        if ( ( rank & 2048 ) != 0 ) {
            stream.writeInt( width );
            stream.writeInt( height );
        }
    }

    @Override
    public int getClassId() {
        return 212471162;
    }

    @Override
    public void readFrom( DataStream stream, boolean exception ) {
        rank = stream.readInt( exception );
        endTime = stream.readLong( exception );
        offset = stream.readLong( exception );
        span = stream.readInt( exception );
        level = stream.readInt( exception );
        if ( ( rank & 128 ) != 0 ) {
            // The style's constructor id is read first and passed to TlObject.readObject. For rank
            // 132, both style and attachments follow, style first.
            style = TlObject.readObject( stream, stream.readInt( exception ), exception );
        }
        if ( ( rank & 4 ) != 0 ) {
            int size = stream.readInt( exception );
            attachments = new ArrayList<>();
            for ( int i = 0; i < size; i++ ) {
                attachments.add( Variant.readVariant( stream, stream.readInt( exception ), exception ) );
            }
        }
        if ( ( rank & 2048 ) != 0 ) {
            width = stream.readInt( exception );
            height = stream.readInt( exception );
        }
    }
}
