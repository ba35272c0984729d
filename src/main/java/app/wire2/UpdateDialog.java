/*
 * Update carrying callId, userId and a Packet stored in the shared callData field. readFrom reads
 * them in writeTo's order, passing the Packet's constructor id to Packet.readPacket.
 */
package app.wire2;

import net.ixvevel.Packet;
import transport.DataStream;

public class UpdateDialog extends Update {
    @Override
    public void writeTo( DataStream stream ) {
        stream.writeInt( getClassId() );
        stream.writeLong( callId );
        stream.writeInt( userId );
        callData.writeTo( stream );
    }

    @Override
    public int getClassId() {
        return -506103896;
    }

    @Override
    public void readFrom( DataStream stream, boolean exception ) {
        callId = stream.readLong( exception );
        userId = stream.readInt( exception );
        callData = Packet.readPacket( stream, stream.readInt( exception ), exception );
    }
}
