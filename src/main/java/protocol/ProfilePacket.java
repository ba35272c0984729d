/*
 * Serializes a request of flags, name and details, then a time with flag bit 2, a count-prefixed
 * item list with bit 4, an always-present sequence, and an origin pair with bit 2048; replies are
 * decoded by RpcResponse.create.
 */
package protocol;

import java.util.ArrayList;

import transport.DataStream;
import peers.Location2;
import app.wire.core.Variant;
import app.wire2.RpcResponse;
import rpc.RpcObject;
import rpc.RpcRequest;

public class ProfilePacket extends RpcObject implements RpcRequest<RpcResponse> {
    public String name;
    public Location2 details;
    public long time;
    public int flags;
    public ArrayList<Variant> items;
    public long sequence;
    public int originX;
    public int originY;

    @Override
    public void writeTo(DataStream out) {
        out.writeInt(getClassId());
        out.writeInt(flags);
        out.writeString(name);
        // details is written unconditionally and must be set, as must items whenever bit 4 is set.
        details.writeTo(out);
        if ((flags & 2) != 0) {
            out.writeLong(time);
        }
        if ((flags & 4) != 0) {
            out.writeInt(items.size());
            for (Variant item : items) {
                item.writeTo(out);
            }
        }
        out.writeLong(sequence);
        // originX and originY travel together; e.g. flags 2048 alone writes name, details and
        // sequence, then both coordinates.
        if ((flags & 2048) != 0) {
            out.writeInt(originX);
            out.writeInt(originY);
        }
    }

    @Override
    public int getClassId() {
        return -2115754544;
    }

    @Override
    public RpcResponse parseResponse(DataStream stream, int classId, boolean isPersistence) {
        return RpcResponse.create(stream, classId, isPersistence);
    }
}
