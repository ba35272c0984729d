/*
 * Request carrying a key and a list of longs. It decodes a PriceList reply when the reply's id
 * matches PriceList's class id.
 */
package app.rpc;

import java.util.ArrayList;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class LongListValue extends RpcObject implements RpcRequest<PriceList> {

    public final ArrayList<Long> values = new ArrayList<>();
    public String key;

    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        // The key precedes the count, so the receiver reads the string first and then the size of
        // the long list.
        s.writeString(key);
        s.writeInt(values.size());
        for (Long e : values) {
            // Each Long is unboxed here, so a null element throws NullPointerException partway
            // through the write.
            s.writeLong(e);
        }
    }

    @Override
    public int getClassId() {
        return -2123958539;
    }

    @Override
    public PriceList parseResponse(DataStream s, int magic, boolean exact) {
        PriceList o;
        switch (magic) {
            case -2046370624:
                o = new PriceList();
                o.readFrom(s, exact);
                break;
            default:
                if (exact) {
                    throw new AssertionError("Bad cst " + Integer.toHexString(magic));
                }
                o = null;
                break;
        }
        return o;
    }
}
