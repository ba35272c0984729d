/*
 * Request that sends a list of ids together with a peer and a boolean. It accepts only one reply
 * tag, which it reads into a MessageRange.
 */
package protocol;

import java.util.ArrayList;

import messages.MessageRange;
import peers.Location2;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class IdVector extends RpcObject implements RpcRequest<MessageRange> {
    @Override
    public int getClassId() {
        return -1316053802;
    }

    /**
     * Order on the wire is class id, id count, the ids, the peer, then enabled. peer must be set
     * before writing.
     */
    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeInt(ids.size());

        for (long id : ids) {
            stream.writeLong(id);
        }

        peer.writeTo(stream);
        stream.writeBoolean(enabled);
    }

    @Override
    public MessageRange parseResponse(DataStream stream, int tag, boolean exact) {
        MessageRange value;

        // Any other tag yields null when exact is false and an AssertionError when exact is true.
        switch (tag) {
            case -1380011647:
                value = new MessageRange();
                break;
            default:
                if (exact) throw new AssertionError();
                return null;
        }

        value.readFrom(stream, exact);
        return value;
    }


    public ArrayList<Long> ids = new ArrayList<>();
    public Location2 peer;
    public boolean enabled;
}
