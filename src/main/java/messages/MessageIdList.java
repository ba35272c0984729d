/*
 * Reply holding either a list of message ids or, when that list is empty, a single count.
 */
package messages;

import java.util.ArrayList;

import transport.DataStream;
import rpc.RpcObject;

public class MessageIdList extends RpcObject {

    public ArrayList<Long> ids = new ArrayList<>();
    public int count;

    @Override
    public void writeTo(DataStream output) {
        output.writeInt(getClassId());
        output.writeInt(ids.size());
        // An empty id list is followed by a count instead of ids
        if (ids.isEmpty()) {
            output.writeInt(count);
        } else
            for (long id : ids) {
                output.writeLong(id);
            }
    }

    @Override
    public int getClassId() {
        return -2016852318;
    }

    @Override
    public void readFrom(DataStream input, boolean p) {

        // A leading zero means a count follows instead of ids: 0 then 7 gives no ids and count 7,
        // while 2 then two longs gives two ids and leaves count unchanged.
        int count = input.readInt(p);
        if (count == 0) {
            this.count = input.readInt(p);
            return;
        }
        for (int i = 0; i < count; ++i) {
            this.ids.add(input.readLong(p));
        }
    }
}
