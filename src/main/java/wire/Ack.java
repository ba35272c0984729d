/*
 * Request that carries only a timestamp. writeTo emits the class id and then the 64-bit timestamp,
 * and the reply is decoded by Reply.create from a class id the caller has already read.
 */
package wire;

import app.reply.Reply;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class Ack extends RpcObject implements RpcRequest<Reply> {
    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        s.writeLong(timestamp);
    }
    public long timestamp;
    public static final int CLASS_ID = -69941087;
    @Override
    public int getClassId() {
        return CLASS_ID;
    }
    @Override
    public Reply parseResponse(DataStream s, int classId, boolean useConstructor) {
        return Reply.create(s, classId, useConstructor);
    }
}
