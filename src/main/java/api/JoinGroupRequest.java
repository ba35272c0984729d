package api;

import app.wire2.Message;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

/**
 * Joins the group an invite link names; the reply holds the updates.
 */
public class JoinGroupRequest extends RpcObject implements RpcRequest<Message> {

    public static final int CLASS_ID = 0xeaa913d9;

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
    public Message parseResponse(DataStream stream, int constructor, boolean exception) {
        return Message.create(stream, constructor, exception);
    }
}
