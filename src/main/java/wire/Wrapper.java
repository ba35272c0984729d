/*
 * Message variant made of a timestamp, a nested header and an int level. The header is encoded
 * inline with its own class id, so one read decodes both objects.
 */
package wire;

import transport.DataStream;

public class Wrapper extends Message {
    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        s.writeLong(timestamp);
        header.writeTo(s);
        s.writeInt(level);
    }
    public static final int CLASS_ID = -67817747;
    @Override
    public int getClassId() {
        return CLASS_ID;
    }
    @Override
    public void readFrom(DataStream s, boolean useConstructor) {
        timestamp = s.readInt64(useConstructor);
        // The header's class id is read here, matching header.writeTo, which emits it first. The
        // header is null when the id is unknown and useConstructor is false.
        header = Header.create(s, s.readInt32(useConstructor), useConstructor);
        level = s.readInt32(useConstructor);
    }
}
