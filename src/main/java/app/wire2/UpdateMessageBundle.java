/*
 * Message variant like UpdateChannelMessage, but its header has kind and startTime in place of
 * slot: rank, endTime, kind, startTime, label, offset, span and level. Optional parts follow,
 * chosen by rank bits 0 (gap), 1 (timestamp), 2 (attachments) and 0x800 (width and height).
 * writeTo and readFrom check the bits in one order, so rank decides which fields both sides
 * expect.
 */
package app.wire2;

import java.util.ArrayList;
import app.wire.core.Variant;
import transport.DataStream;

public class UpdateMessageBundle extends Message {
    @Override
    public void writeTo( DataStream stream ) {
        stream.writeInt( getClassId() );
        stream.writeInt( rank );
        stream.writeLong( endTime );
        stream.writeInt( kind );
        stream.writeLong( startTime );
        stream.writeString( label );
        stream.writeLong( offset );
        stream.writeInt( span );
        stream.writeInt( level );
        if ( ( rank & 1 ) != 0 ) {
            stream.writeInt( gap );
        }
        if ( ( rank & 2 ) != 0 ) {
            stream.writeLong( timestamp );
        }
        if ( ( rank & 4 ) != 0 ) {
            stream.writeInt( attachments.size() );
            for ( Variant item : attachments ) {
                item.writeTo( stream );
            }
        }
        // 0x800 is bit 11. For rank 0x802, timestamp, width and height follow the header, while
        // gap and attachments are absent.
        if ( ( rank & 0x800 ) != 0 ) {
            stream.writeInt( width );
            stream.writeInt( height );
        }
    }

    @Override
    public int getClassId() {
        return 976090636;
    }

    @Override
    public void readFrom( DataStream stream, boolean exception ) {
        rank = stream.readInt( exception );
        endTime = stream.readLong( exception );
        kind = stream.readInt( exception );
        startTime = stream.readLong( exception );
        label = stream.readString( exception );
        offset = stream.readLong( exception );
        span = stream.readInt( exception );
        level = stream.readInt( exception );
        if ( ( rank & 1 ) != 0 ) {
            gap = stream.readInt( exception );
        }
        if ( ( rank & 2 ) != 0 ) {
            timestamp = stream.readLong( exception );
        }
        if ( ( rank & 4 ) != 0 ) {
            int size = stream.readInt( exception );
            // A fresh list replaces attachments on every read with bit 2 set, even when size is
            // zero.
            attachments = new ArrayList<>();
            for ( int i = 0; i < size; i++ ) {
                attachments.add( Variant.readVariant( stream, stream.readInt( exception ), exception ) );
            }
        }
        if ( ( rank & 0x800 ) != 0 ) {
            width = stream.readInt( exception );
            height = stream.readInt( exception );
        }
    }
}
