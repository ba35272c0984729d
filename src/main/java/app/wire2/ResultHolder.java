/*
 * An Update holding one Payload. It writes its class id and the payload, and it reads by passing
 * the nested class id to Payload.read.
 */
package app.wire2;

import app.payload.Payload;
import transport.DataStream;

public class ResultHolder extends Update{
    public Payload payload;
    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        payload.writeTo(stream);
    }

    @Override
    public int getClassId() {
        return 0xb0e3f1f1;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        payload = Payload.read(stream, stream.readInt(exception), exception);
    }
}
