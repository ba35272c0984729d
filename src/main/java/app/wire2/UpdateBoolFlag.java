package app.wire2;

import transport.DataStream;

/**
 * Update holding an int count and a boolean. They are written after the class id as int then bool,
 * and readFrom reads them in the same order.
 */
public class UpdateBoolFlag extends Update {
    public int count;
    public boolean enabled;

    @Override
    public void writeTo( DataStream stream ) {
        stream.writeInt( getClassId() );
        stream.writeInt( count );
        stream.writeBool( enabled );
    }

    @Override
    public int getClassId() {
        return 1388322490;
    }

    @Override
    public void readFrom( DataStream stream, boolean exception ) {
        count = stream.readInt( exception );
        enabled = stream.readBool( exception );
    }
}
