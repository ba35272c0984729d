/*
 * Request that sends ids, a boolean and a peer, and passes the reply's tag to Envelope.create to
 * build the result.
 */
package protocol;

import java.util.ArrayList;

import peers.Location2;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;
import wire2.Envelope;

public class PeerIdList extends RpcObject implements RpcRequest<Envelope> {
    @Override
    public int getClassId() {
        return 140861695;
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeInt(ids.size());
        for (long id : ids) {
            stream.writeLong(id);
        }
        // Here enabled comes before the peer, the opposite of IdVector's order, so the two layouts
        // are not interchangeable.
        stream.writeBoolean(enabled);
        peer.writeTo(stream);
    }

    @Override
    public Envelope parseResponse(DataStream stream, int tag, boolean exact) {
        return Envelope.create(stream, tag, exact);
    }

    public ArrayList<Long> ids = new ArrayList<>();
    public boolean enabled;
    public Location2 peer;
}
