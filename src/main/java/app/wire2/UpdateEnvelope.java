package app.wire2;

import transport.DataStream;

public class UpdateEnvelope extends Message {
    @Override
    public void writeTo( DataStream stream ) {
        stream.writeInt( getClassId() );
        parent.writeTo( stream );
        stream.writeInt( level );
    }

    @Override
    public int getClassId() {
        return -1842106289;
    }

    @Override
    public void readFrom( DataStream stream, boolean exception ) {
        // readUpdate returns null for an unknown id when exception is false, which leaves parent null.
        parent = Update.readUpdate( stream, stream.readInt( exception ), exception );
        level = stream.readInt( exception );
    }
}
