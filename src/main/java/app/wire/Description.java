/*
 * A request that sends one string after its class id; User.readUser turns the reply into a User,
 * receiving the tag and isTag flag as given.
 */
package app.wire;

import app.chat.message.User;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class Description extends RpcObject implements RpcRequest<User> {

    public String text;

    public void writeTo(final DataStream stream) {
        stream.writeInt(getClassId());
        stream.g(text);
    }

    public int getClassId() {
        return 0x68BF8165;
    }

    public User parseResponse(final DataStream stream, final int tag, final boolean isTag) {
        return User.readUser(stream, tag, isTag);
    }
}
