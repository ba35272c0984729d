/*
 * Base for requests carrying a label, a version and a payload; every reply id is handed to
 * Envelope.create to build the response.
 */
package wire2;

import rpc.RpcRequest;
import rpc.RpcObject;
import transport.DataStream;

public abstract class Message extends RpcObject implements RpcRequest<Envelope> {
    public String label;
    public int version;
    public byte[] payload;
    @Override
    public Envelope parseResponse(DataStream in, int classId, boolean strict) {
        return Envelope.create(in, classId, strict);
    }
}
