/*
 * Message variant whose body is timestamp, count, width, height and an int code. writeTo emits the
 * class id first; readFrom reads only the body, in the same order, after Message.create has taken
 * the id.
 */
package wire;

import transport.DataStream;

public class Marker extends Message {
    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        s.writeLong(timestamp);
        s.writeInt(count);
        s.writeInt(width);
        s.writeInt(height);
        s.writeInt(code);
    }
    public static final int CLASS_ID = -241830300;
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
        code = s.readInt32(useConstructor);
    }
}
