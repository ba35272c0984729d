/*
 * Request that writes its class id, then count before name, and decodes replies through
 * Envelope.create, so only the two empty message ids yield an object.
 */
package wire2;

import rpc.RpcRequest;
import rpc.RpcObject;
import transport.DataStream;

public class NamedMessage extends RpcObject implements RpcRequest<Envelope> {
    public String name;
    public int count;
    @Override
    public void writeTo(DataStream out) {
        out.writeInt(getClassId());
        out.writeInt(count);
        out.writeString(name);
    }
    @Override
    public int getClassId() {
        return 1409160686;
    }

    @Override
    public Envelope parseResponse(DataStream dataStream, int classId, boolean strict) {
        return Envelope.create(dataStream, classId, strict);
    }
}
