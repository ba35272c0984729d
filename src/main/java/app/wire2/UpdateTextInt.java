package app.wire2;

import transport.DataStream;

/**
 * Update with userId, a string and an int. Unlike UpdateStringPair, the string sits between the
 * two ints, so field order, not field types, separates the two layouts.
 */
public class UpdateTextInt extends Update {
    public String text;
    public int number;

    @Override
    public void writeTo( DataStream stream ) {
        stream.writeInt( getClassId() );
        stream.writeInt( userId );
        stream.writeString( text );
        stream.writeInt( number );
    }

    @Override
    public int getClassId() {
        return 1763505053;
    }

    @Override
    public void readFrom( DataStream stream, boolean exception ) {
        userId = stream.readInt( exception );
        text = stream.readString( exception );
        number = stream.readInt( exception );
    }
}
