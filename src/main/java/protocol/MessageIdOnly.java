/*
 * Minimal message carrying only id. readFrom reads the long that follows the tag, and writeTo
 * writes the tag and then the id; every other Message field keeps its default.
 */
package protocol;

import transport.DataStream;

public class MessageIdOnly extends Message {
    public static final int TAG = 2078482537;

    @Override
    public int getClassId() {
        return TAG;
    }

    @Override
    public void readFrom(DataStream stream, boolean exact) {
        id = stream.readLong(exact);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeLong(id);
    }
}
