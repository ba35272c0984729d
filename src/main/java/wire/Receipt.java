/*
 * Request that writes its class id, then the timestamp, payload bytes and a 64-bit nonce in that
 * order. Its response is decoded through Message.create from a class id supplied by the caller.
 */
package wire;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class Receipt extends RpcObject implements RpcRequest<Message> {
    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        s.writeLong(timestamp);
        s.writeByteArray(payload);
        s.writeLong(nonce);
    }
    public long timestamp;
    public byte[] payload;
    public long nonce;
    public static final int CLASS_ID = 893508638;
    @Override
    public int getClassId() {
        return CLASS_ID;
    }
    @Override
    public Message parseResponse(DataStream s, int classId, boolean useConstructor) {
        return Message.create(s, classId, useConstructor);
    }
}
