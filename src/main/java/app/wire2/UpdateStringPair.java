package app.wire2;

import transport.DataStream;

/**
 * Update with userId, an int count and a string, written after the class id in that order and read
 * back the same way. Both ints come before the string.
 */
public class UpdateStringPair extends Update {
    public int count;
    public String text;

    @Override
    public void writeTo( DataStream stream ) {
        stream.writeInt( getClassId() );
        stream.writeInt( userId );
        stream.writeInt( count );
        stream.writeString( text );
    }

    @Override
    public int getClassId() {
        return 971300952;
    }

    @Override
    public void readFrom( DataStream stream, boolean exception ) {
        userId = stream.readInt( exception );
        count = stream.readInt( exception );
        text = stream.readString( exception );
    }
}
