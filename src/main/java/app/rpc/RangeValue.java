package app.rpc;

import java.util.ArrayList;

import app.wire2.TextPayload;
import app.wire2.Update;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

/**
 * Request carrying start, end, a caption and a counted key list. Its reply is read through
 * Update.readUpdate and narrowed to TextPayload.
 */
public class RangeValue extends RpcObject implements RpcRequest<TextPayload> {

    public long start, end;
    public String caption;
    public ArrayList<String> keys;

    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        s.writeLong(start);
        s.writeLong(end);
        s.writeString(caption);
        // keys is never initialised here, so it must be set before writing or this throws
        // NullPointerException.
        s.writeInt(keys.size());
        for (String k : keys) {
            s.writeString(k);
        }
    }

    @Override
    public int getClassId() {
        return 1795979706;
    }

    @Override
    public TextPayload parseResponse(DataStream s, int magic, boolean exact) {
        // The cast throws ClassCastException if readUpdate returns another Update kind; a null
        // result passes through the cast unchanged.
        return (TextPayload) Update.readUpdate(s, magic, exact);
    }
}
