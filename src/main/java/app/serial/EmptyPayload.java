/*
 * Payload with no fields: on the wire it is only its class id, and readFrom consumes nothing.
 */
package app.serial;

import transport.DataStream;

public class EmptyPayload extends TlObject {
    public static final int CID = -795209881;

    @Override
    public int getClassId() {
        return CID;
    }

    @Override
    public void readFrom(DataStream stream, boolean boxed) {}

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
    }
}
