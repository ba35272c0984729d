package app.wire2;

import transport.DataStream;

/**
 * Update carrying a long id and a byte array. writeTo emits the class id, the id and then the
 * bytes; readFrom reads the id then the bytes to match.
 */
public class UpdateBytes extends Update {
    public long id;
    public byte[] data;

    @Override
    public void writeTo( DataStream stream ) {
        stream.writeInt( getClassId() );
        stream.writeLong( id );
        stream.writeBytes( data );
    }

    @Override
    public int getClassId() {
        return -256396206;
    }

    @Override
    public void readFrom( DataStream stream, boolean exception ) {
        id = stream.readLong( exception );
        data = stream.readBytes( exception );
    }
}
