/*
 * Message variant whose body is timestamp, count, width, height and the extra byte array. writeTo
 * prefixes the class id; readFrom begins after it, since Message.create consumed the id to select
 * this class.
 */
package wire;

import transport.DataStream;

public class Frame extends Message {
    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        s.writeLong(timestamp);
        s.writeInt(count);
        s.writeInt(width);
        s.writeInt(height);
        s.writeByteArray(extra);
    }
    public static final int CLASS_ID = 221614747;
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
        extra = s.readByteArray(useConstructor);
    }
}
