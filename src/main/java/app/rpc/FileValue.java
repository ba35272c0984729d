/*
 * Request describing a file: type, name, size, a nested location, then width and height. The reply
 * is built by Message.create.
 */
package app.rpc;

import app.wire2.Message;
import peers.Location2;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class FileValue extends RpcObject implements RpcRequest<Message> {

    public int type;
    public String name;
    public long size;
    public Location2 payload;
    public int width, height;

    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        s.writeInt(type);
        s.writeString(name);
        s.writeLong(size);
        // The nested object writes itself at this point in the stream, so payload must be non-null
        // or the call throws NullPointerException.
        payload.writeTo(s);
        s.writeInt(width);
        s.writeInt(height);
    }

    @Override
    public int getClassId() {
        return -583840371;
    }

    @Override
    public Message parseResponse(DataStream s, int magic, boolean exact) {
        return Message.create(s, magic, exact);
    }
}
