package app.wire2;

import net.ixvevel.Packet;
import transport.DataStream;

/**
 * Update carrying userId and a Packet in the shared callData field. It is shaped like UpdateDialog
 * without callId, with the Packet read by passing its constructor id to Packet.readPacket.
 */
public class UpdateUserInfo extends Update {
    @Override
    public void writeTo( DataStream stream ) {
        stream.writeInt( getClassId() );
        stream.writeInt( userId );
        callData.writeTo( stream );
    }

    @Override
    public int getClassId() {
        return 1284330227;
    }

    @Override
    public void readFrom( DataStream stream, boolean exception ) {
        userId = stream.readInt( exception );
        callData = Packet.readPacket( stream, stream.readInt( exception ), exception );
    }
}
