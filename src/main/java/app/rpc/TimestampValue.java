/*
 * Request carrying a single long after its class id. The reply is decoded by Update.readUpdate.
 */
package app.rpc;

import app.wire2.Update;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class TimestampValue extends RpcObject implements RpcRequest<Update> {

    public long timestamp;

    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        s.writeLong(timestamp);
    }

    @Override
    public int getClassId() {
        return -1417867179;
    }

    @Override
    public Update parseResponse(DataStream s, int magic, boolean exact) {
        return Update.readUpdate(s, magic, exact);
    }
}
