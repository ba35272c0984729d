package app.wire2;

import transport.DataStream;

/**
 * Update carrying userId and a title string. The body is the int followed by the string, the same
 * shape as UpdateStringField but under another class id.
 */
public class UpdateTitle extends Update {
    public String title;

    @Override
    public void writeTo( DataStream stream ) {
        stream.writeInt( getClassId() );
        stream.writeInt( userId );
        stream.writeString( title );
    }

    @Override
    public int getClassId() {
        return 459511109;
    }

    @Override
    public void readFrom( DataStream stream, boolean exception ) {
        userId = stream.readInt( exception );
        title = stream.readString( exception );
    }
}
