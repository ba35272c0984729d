/*
 * Request that sends a list of peers and expects a MessageBundle back. writeTo emits the class id,
 * the peer count and each peer, and parseResponse accepts only MessageBundle.TAG.
 */
package protocol;

import java.util.ArrayList;

import peers.Location2;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class MessageListHolder extends RpcObject implements RpcRequest<MessageBundle> {
    @Override
    public int getClassId() {
        return -626682253;
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeInt(peers.size());
        for (Location2 value: peers) {
            value.writeTo(stream);
        }
    }

    @Override
    public MessageBundle parseResponse(DataStream stream, int tag, boolean exact) {
        MessageBundle value;

        switch (tag) {
            case MessageBundle.TAG:
                value = new MessageBundle();
                break;
            // Any other tag throws AssertionError when exact is true; otherwise it returns null
            // and leaves the reply body unread.
            default:
                if (exact) throw new AssertionError();
                return null;
        }

        value.readFrom(stream, exact);
        return value;
    }

    public ArrayList<Location2> peers = new ArrayList<>();
}
