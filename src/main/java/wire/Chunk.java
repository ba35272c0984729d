/*
 * Message variant whose body is timestamp, count, width, height and a payload byte array. writeTo
 * prefixes the class id, while readFrom starts at the timestamp because Message.create has already
 * read the id that chose this class.
 */
package wire;

import transport.DataStream;

public class Chunk extends Message {
    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        s.writeLong(timestamp);
        s.writeInt(count);
        s.writeInt(width);
        s.writeInt(height);
        s.writeByteArray(payload);
    }
    public static final int CLASS_ID = 1854936464;
    @Override
    public int getClassId() {
        return CLASS_ID;
    }
    @Override
    public void readFrom(DataStream s, boolean useConstructor) {
        timestamp = s.readInt64(useConstructor);
        count = s.readInt32(useConstructor);
        width = s.readInt32(useConstructor);
        height = s.readInt32(useConstructor);
        payload = s.readByteArray(useConstructor);
    }
}
