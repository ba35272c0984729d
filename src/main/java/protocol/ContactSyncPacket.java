/*
 * Serializes a request whose body is flags, timestamp, info and title, then an expiry present only
 * with flag bit 2, then a count-prefixed item list present only with bit 4, then a trailing
 * signature; the reply is decoded by RpcResponse.create.
 */
package protocol;

import java.util.ArrayList;

import transport.DataStream;
import peers.Location2;
import app.wire.core.Variant;
import app.wire2.RpcResponse;
import net.tl.TlObject;
import rpc.RpcObject;
import rpc.RpcRequest;

public class ContactSyncPacket extends RpcObject implements RpcRequest<RpcResponse> {
    public int flags;
    public long timestamp;
    public Location2 info;
    public String title;
    public long expiry;
    public ArrayList<Variant> items;
    public TlObject signature;

    @Override
    public void writeTo(DataStream out) {
        out.writeInt(getClassId());
        out.writeInt(flags);
        out.writeLong(timestamp);
        // info and signature are written unconditionally, so both must be set; items must be set
        // whenever bit 4 is.
        info.writeTo(out);
        out.writeString(title);
        // Optional fields depend on flags: e.g. flags 6 writes both expiry and items, flags 0
        // neither.
        if ((flags & 2) != 0) {
            out.writeLong(expiry);
        }
        if ((flags & 4) != 0) {
            out.writeInt(items.size());
            for (Variant item : items) {
                item.writeTo(out);
            }
        }
        signature.writeTo(out);
    }

    @Override
    public int getClassId() {
        return -94009384;
    }

    @Override
    public RpcResponse parseResponse(DataStream dataStream, int classId, boolean privateContext) {
        return RpcResponse.create(dataStream, classId, privateContext);
    }
}
