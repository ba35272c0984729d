/*
 * Payload carrying two ints, with first written and read before second. readFrom and writeTo must
 * keep that order to stay compatible.
 */
package app.serial;

import transport.DataStream;

public class PairPayload extends TlObject {
    public static final int CID = 506976742;

    @Override
    public int getClassId() {
        return CID;
    }

    @Override
    public void readFrom(DataStream stream, boolean boxed) {
        first = stream.readInt(boxed);
        second = stream.readInt(boxed);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeInt(first);
        stream.writeInt(second);
    }
}
