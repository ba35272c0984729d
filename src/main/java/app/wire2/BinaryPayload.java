/*
 * An Update that carries a byte block: it writes its class id, the long size and the bytes, and
 * readFrom reads size then bytes once the id is consumed.
 */
package app.wire2;

import transport.DataStream;

public class BinaryPayload extends Update{
    public long size;
    public byte[] data;
    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeLong(size);
        stream.writeBytes(data);
    }

    @Override
    public int getClassId() {
        return 0x9d1606c5;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        size = stream.readLong(exception);
        data = stream.readBytes(exception);
    }
}
