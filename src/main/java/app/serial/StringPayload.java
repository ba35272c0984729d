/*
 * Payload carrying one string in value, written after the class id; readFrom reads only the
 * string.
 */
package app.serial;

import transport.DataStream;

public class StringPayload extends TlObject {
    public static final int CID = 460160829;

    @Override
    public int getClassId() {
        return CID;
    }

    @Override
    public void readFrom(DataStream stream, boolean boxed) {
        value = stream.readString(boxed);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeString(value);
    }
}
