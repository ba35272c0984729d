/*
 * Request made of timestamp, header and count, written after its class id in that order. Its
 * response is decoded as an app.wire2.Message, not as this package's Message.
 */
package wire;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class Attachment extends RpcObject implements RpcRequest<app.wire2.Message> {
    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        s.writeLong(timestamp);
        // header must be set before writing. Header subclasses write their own class id first, so
        // a reader can choose the right type through Header.create.
        header.writeTo(s);
        s.writeInt(count);
    }
    public long timestamp;
    public Header header;
    public int count;
    public static final int CLASS_ID = 951353784;
    @Override
    public int getClassId() {
        return CLASS_ID;
    }
    @Override
    public app.wire2.Message parseResponse(DataStream s, int classId, boolean useConstructor) {
        return app.wire2.Message.create(s, classId, useConstructor);
    }
}
