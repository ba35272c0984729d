/*
 * Request carrying one string after its class id. Its reply is decoded as a SectionList only when
 * the leading id matches SectionList's class id.
 */
package app.rpc;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class TextValue extends RpcObject implements RpcRequest<SectionList> {

    public String text;

    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        s.writeString(text);
    }

    @Override
    public int getClassId() {
        return 1319171498;
    }

    @Override
    public SectionList parseResponse(DataStream s, int magic, boolean exact) {
        SectionList o;
        switch (magic) {
            case -957723817:
                o = new SectionList();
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
