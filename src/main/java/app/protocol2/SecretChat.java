/*
 * Paged list of Payload items with a title, serialized as page, total, item count, each item with
 * its own class id, then the title.
 */
package app.protocol2;

import java.util.ArrayList;

import rpc.RpcObject;
import transport.DataStream;

public class SecretChat extends RpcObject {

    public int page;
    public int total;
    public ArrayList<Payload> items = new ArrayList<>();
    public String title;

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeInt(page);
        stream.writeInt(total);
        stream.writeInt(items.size());
        for (Payload obj : items) {
            obj.writeTo(stream);
        }
        stream.writeString(title);
    }

    @Override
    public int getClassId() {
        return -1258644361;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        page = stream.readInt(exception);
        total = stream.readInt(exception);

        // Each item is read as a class id followed by Payload.create, so with exception false an
        // unknown id adds a null entry. A zero or negative count reads no items, and items are
        // appended to the existing list.
        int items_len = stream.readInt(exception);
        for(int i = 0; i < items_len; i++) {
            items.add(Payload.create(stream, stream.readInt(exception), exception));
        }

        title = stream.readString(exception);
    }
}
