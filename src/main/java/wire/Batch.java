/*
 * Message variant with the widest body. writeTo emits the class id, timestamp, count, width,
 * height, data bytes, offset, status, a counted TextPayload list and the active flag. readFrom
 * reads the same fields in the same order, without the class id that Message.create has already
 * consumed.
 */
package wire;

import app.payload.TextPayload;
import transport.DataStream;

public class Batch extends Message {
    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        s.writeLong(timestamp);
        s.writeInt(count);
        s.writeInt(width);
        s.writeInt(height);
        s.writeByteArray(data);
        s.writeLong(offset);
        s.writeInt(status);
        // The item count comes first. On read, each item is expected to start with its own class
        // id, which is passed to TextPayload.read.
        s.writeInt(items.size());
        for (TextPayload i : items)
            i.writeTo(s);
        s.writeBool(active);
    }
    public static final int CLASS_ID = -1795201868;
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
        data = s.readByteArray(useConstructor);
        offset = s.readInt64(useConstructor);
        status = s.readInt32(useConstructor);
        int itemsCount = s.readInt32(useConstructor);
        for (int itemsindex = 0; itemsindex < itemsCount; itemsindex++) {
            int itemsi = s.readInt32(useConstructor);
            // Items are appended to the list, which is empty on an instance fresh from
            // Message.create.
            items.add(TextPayload.read(s, itemsi, useConstructor));
        }
        active = s.readBool(useConstructor);
    }
}
