/*
 * A request that sends four strings in fixed order after its class id; User.readUser builds the
 * reply into a User, with the tag and isTag flag passed through unchanged.
 */
package app.wire;

import app.chat.message.User;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class QuadTextValue extends RpcObject implements RpcRequest<User> {

    public String first;
    public String second;
    public String third;
    public String fourth;

    public void writeTo(final DataStream stream) {
        stream.writeInt(getClassId());
        stream.g(first);
        stream.g(second);
        stream.g(third);
        stream.g(fourth);
    }

    public int getClassId() {
        return 0x312A5B0F;
    }

    public User parseResponse(final DataStream stream, final int tag, final boolean isTag) {
        return User.readUser(stream, tag, isTag);
    }
}
