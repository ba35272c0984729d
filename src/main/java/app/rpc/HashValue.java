/*
 * Request carrying a long hash and an int size. It decodes a GeoArea reply when the reply's id
 * matches.
 */
package app.rpc;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class HashValue extends RpcObject implements RpcRequest<GeoArea> {

    public long hash;
    public int size;

    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        s.writeLong(hash);
        s.writeInt(size);
    }

    @Override
    public int getClassId() {
        return -2002233934;
    }

    @Override
    public GeoArea parseResponse(DataStream s, int magic, boolean exact) {
        GeoArea o;
        switch (magic) {
            case 300177784:
                o = new GeoArea();
                o.readFrom(s, exact);
                break;
            default:
                if (exact) {
                    throw new AssertionError();
                }
                o = null;
                break;
        }
        return o;
    }
}
