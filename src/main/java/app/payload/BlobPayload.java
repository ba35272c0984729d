/*
 * Request object that writes a class id followed by count, enabled, the byte array and index, and
 * decodes its reply with Payload.read.
 */
package app.payload;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class BlobPayload extends RpcObject implements RpcRequest<Payload> {
    public boolean enabled;
    public int count;
    public byte[] data;
    public int index;

    @Override
    public void writeTo(DataStream out) {
        // The id goes first so the reader can pick the type. The write order fixes the wire
        // layout, and count is written before enabled.
        out.writeInt(getClassId());
        out.writeInt(count);
        out.writeBool(enabled);
        out.writeByteArray(data);
        out.writeInt(index);
    }

    @Override
    public int getClassId() {
        return 457951293;
    }

    @Override
    public Payload parseResponse(DataStream in, int constructor, boolean boxed) {
        return Payload.read(in, constructor, boxed);
    }

}
