/*
 * Request that writes its class id, then the payload bytes, then the timestamp; here the payload
 * comes before the timestamp. Responses are decoded through Message.create using a class id the
 * caller has read.
 */
package wire;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class Envelope extends RpcObject implements RpcRequest<Message> {
    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        s.writeByteArray(payload);
        s.writeLong(timestamp);
    }
    public byte[] payload;
    public long timestamp;
    public static final int CLASS_ID = -2130137101;
    @Override
    public int getClassId() {
        return CLASS_ID;
    }
    @Override
    public Message parseResponse(DataStream s, int classId, boolean useConstructor) {
        return Message.create(s, classId, useConstructor);
    }
}
