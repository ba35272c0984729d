package api;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

/**
 * Asks for the preview of the group an invite link names.
 */
public class GroupInfoRequest extends RpcObject implements RpcRequest<GroupInfoResponse> {

    public static final int CLASS_ID = 0x446dcbd2;

    public String hash;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        hash = stream.readString(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeString(hash);
    }

    @Override
    public GroupInfoResponse parseResponse(DataStream stream, int constructor, boolean exception) {
        return GroupInfoResponse.read(stream, constructor, exception);
    }
}
