package net.tl;

import transport.DataStream;

/**
 * Media this version cannot show, kept as its raw bytes.
 */
public class ByteBlob extends MediaUnsupported {

    public static final int CLASS_ID = 0x8702ed05;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        data = stream.readByteArray(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        writeBytes(stream, data);
    }
}
