/*
 * Request that writes its class id, then size, payload bytes and flags, with no timestamp. Its
 * response is decoded by Message.create from a class id supplied by the caller.
 */
package wire;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class Pointer extends RpcObject implements RpcRequest<Message> {
    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        s.writeInt(size);
        s.writeByteArray(payload);
        s.writeInt(flags);
    }
    public int size;
    public byte[] payload;
    public int flags;
    public static final int CLASS_ID = 1020622058;
    @Override
    public int getClassId() {
        return CLASS_ID;
    }
    @Override
    public Message parseResponse(DataStream s, int classId, boolean useConstructor) {
        return Message.create(s, classId, useConstructor);
    }
}
