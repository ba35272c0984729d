/*
 * Request made only of its class id, with no parameters. Its reply is decoded as a GeoArea when
 * the leading id matches GeoArea's class id.
 */
package app.rpc;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class EmptyValue extends RpcObject implements RpcRequest<GeoArea> {

    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
    }

    @Override
    public int getClassId() {
        return -129381424;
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
