/*
 * Request carrying username and token after its class id. Its reply is decoded as a
 * UserAccountCheckResult when the reply's id matches.
 */
package app.rpc;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class UserCheckRequest extends RpcObject implements RpcRequest<UserAccountCheckResult> {

    public String username, token;

    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        s.writeString(username);
        s.writeString(token);
    }

    @Override
    public int getClassId() {
        return -2025366377;
    }

    @Override
    public UserAccountCheckResult parseResponse(DataStream s, int magic, boolean exact) {
        UserAccountCheckResult o;
        switch (magic) {
            case -125914601:
                o = new UserAccountCheckResult();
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
