package net.tl;

import transport.DataStream;

/**
 * No media: a plain text message.
 */
public class EmptyObject extends TlObject {

    public static final int CLASS_ID = 0x570b4dbf;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
    }
}
