/*
 * Request reporting read and unread message ids for one peer. Count lists are added only for a
 * ChatPeer whose id is 0, and ReadStateResult.read builds the reply from the reply's tag.
 */
package protocol;

import java.util.ArrayList;

import peers.ChatPeer;
import peers.Location2;
import results.ReadStateResult;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class ReadStateList extends RpcObject implements RpcRequest<ReadStateResult> {

    @Override
    public int getClassId() {
        return -1714649465;
    }

    @Override
    public void writeTo(DataStream stream) {
        // peer is written right after the class id and must be set. Each id list goes out as a
        // count followed by longs.
        stream.writeInt(getClassId());
        peer.writeTo(stream);
        stream.writeInt(readIds.size());
        for (long value : readIds) stream.writeLong(value);
        stream.writeInt(unreadIds.size());
        for (long value : unreadIds) stream.writeLong(value);
        // The count lists are only sent for a chat peer without an id.
        if (peer instanceof ChatPeer && peer.id == 0) {
            stream.writeInt(readCounts.size());
            for (int value : readCounts) stream.writeInt(value);
            stream.writeInt(unreadCounts.size());
            for (int value : unreadCounts) stream.writeInt(value);
        }
    }

    @Override
    public ReadStateResult parseResponse(DataStream stream, int tag, boolean exact) {
        return ReadStateResult.read(stream, tag, exact);
    }

    public ArrayList<Long> readIds = new ArrayList<>();
    public ArrayList<Long> unreadIds = new ArrayList<>();
    /**
     * These entries are unboxed and written as ints, so none may be null.
     */
    public ArrayList<Integer> readCounts = new ArrayList<>();
    public ArrayList<Integer> unreadCounts = new ArrayList<>();
    public Location2 peer;
}
