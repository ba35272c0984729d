/*
 * Update carrying a call id, a participant list and a version, written as a long, a count, each
 * participant, then an int. readFrom mirrors that order. It reads each participant by handing its
 * constructor id to Participant.read and appends it to the list created with the object.
 */
package app.wire2;

import java.util.ArrayList;
import net.lordatro.schema.Participant;
import transport.DataStream;

public class UpdateRoomParticipants extends Update {
    public long call;
    public ArrayList<Participant> participants = new ArrayList<>();
    public int version;

    @Override
    public void writeTo( DataStream stream ) {
        stream.writeInt( getClassId() );
        stream.writeLong( call );
        int size = participants.size();
        stream.writeInt( size );
        for ( int i = 0; i < size; i++ ) {
            participants.get( i ).writeTo( stream );
        }
        stream.writeInt( version );
    }

    @Override
    public int getClassId() {
        return 360463081;
    }

    @Override
    public String toString() {
        return "UpdateRoomParticipants{" +
                "call=" + call +
                ", participants=" + participants +
                ", version=" + version +
                '}';
    }

    @Override
    public void readFrom( DataStream stream, boolean exception ) {
        call = stream.readLong( exception );
        int size = stream.readInt( exception );
        for ( int i = 0; i < size; i++ ) {
            Participant item = Participant.read( stream, stream.readInt( exception ), exception );
            // A null participant stops reading at once. version is then not read and keeps its
            // previous value, and the remaining bytes stay in the stream.
            if ( item == null ) {
                return;
            }
            participants.add( item );
        }
        version = stream.readInt( exception );
    }
}
