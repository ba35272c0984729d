/*
 * Holds a list of DetailedRecord entries. writeTo emits the class id, the count, and then each
 * record with its own class id, while readFrom starts after the class id and reads each record's
 * tag before the record itself.
 */
package app.wire;

import java.util.ArrayList;

import rpc.RpcObject;
import transport.DataStream;

public class BlockList extends RpcObject {

    public ArrayList<DetailedRecord> blocks = new ArrayList<>();

    public void writeTo(final DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeInt(blocks.size());
        for (final DetailedRecord block_entry : blocks) {
            block_entry.writeTo(stream);
        }
    }

    public int getClassId() {
        return -1626874565;
    }

    public void readFrom(final DataStream stream, final boolean isTag) {
        final int blocksLength = stream.e(isTag);
        for (int i = 0; i < blocksLength; i++) {
            // Each entry carries its own tag, which parseTagged checks before reading the fields.
            blocks.add(DetailedRecord.parseTagged(stream, stream.e(isTag), isTag));
        }
    }   
}
