package app.wire2;

import transport.DataStream;

/**
 * Update carrying userId and one string. The body is userId as an int, then text, and readFrom
 * reads them back in that order after the class id.
 */
public class UpdateStringField extends Update {
    public String text;

    @Override
    public void writeTo( DataStream stream ) {
        stream.writeInt( getClassId() );
        stream.writeInt( userId );
        stream.writeString( text );
    }

    @Override
    public int getClassId() {
        return 1054493232;
    }

    @Override
    public void readFrom( DataStream stream, boolean exception ) {
        userId = stream.readInt( exception );
        text = stream.readString( exception );
    }
}
