/*
 * Payload carrying one long in timestamp, written after the class id. readFrom starts past the id,
 * which readObject is given separately.
 */
package app.serial;

import transport.DataStream;

public class LongPayload extends TlObject {
    public static final int CID = -1222963982;

    @Override
    public int getClassId() {
        return CID;
    }

    @Override
    public void readFrom(DataStream stream, boolean boxed) {
        timestamp = stream.readLong(boxed);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeLong(timestamp);
    }
}
