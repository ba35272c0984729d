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
    public void readFrom( DataStream stream, boolean debug ) {
        // readUpdate returns null for an unknown id outside debug, which leaves parent null.
        parent = Update.readUpdate( stream, stream.readInt( debug ), debug );
        level = stream.readInt( debug );
    }
}
