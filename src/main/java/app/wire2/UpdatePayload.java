/*
 * Update wrapping one message of the imported wire.Message type. Its body is that message, decoded
 * by passing the message's constructor id to Message.create.
 */
package app.wire2;

import transport.DataStream;
import wire.Message;

public class UpdatePayload extends Update {
    public Message payload;

    @Override
    public void writeTo( DataStream stream ) {
        stream.writeInt( getClassId() );
        payload.writeTo( stream );
    }

    @Override
    public int getClassId() {
        return 960462584;
    }

    @Override
    public void readFrom( DataStream stream, boolean exception ) {
        payload = Message.create( stream, stream.readInt( exception ), exception );
    }
}
