/*
 * Request whose limit field is written only when mask bit 2 is set. The reply is decoded by
 * ItemBundle's factory.
 */
package app.rpc;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class LimitedValue extends RpcObject implements RpcRequest<ItemBundle> {

    public int mask, limit;

    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        s.writeInt(mask);
        // For example, mask 2 or 3 writes limit after mask; mask 1 ends the message after mask.
        if ((mask & 2) != 0) {
            s.writeInt(limit);
        }
    }

    @Override
    public int getClassId() {
        return -546138098;
    }

    @Override
    public ItemBundle parseResponse(DataStream s, int magic, boolean exact) {
        return ItemBundle.deserialize(s, magic, exact);
    }
}
