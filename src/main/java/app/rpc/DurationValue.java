/*
 * Request carrying one long after its class id. Its reply is parsed as a UserProfile only when the
 * reply's id matches UserProfile's class id.
 */
package app.rpc;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class DurationValue extends RpcObject implements RpcRequest<UserProfile> {

    public long duration;

    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        s.writeLong(duration);
    }

    @Override
    public int getClassId() {
        return 909691450;
    }

    @Override
    public UserProfile parseResponse(DataStream s, int magic, boolean exact) {
        UserProfile o;
        switch (magic) {
            case 1936046649:
                o = new UserProfile();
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
