package z9;

import app.wire2.Message;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

/**
 * Changes a member's role in a group (role Integer.MAX_VALUE makes an admin, Integer.MIN_VALUE
 * takes it back, other values are permission masks); the reply holds the updates.
 */
public class SetAdminRequest extends RpcObject implements RpcRequest<Message> {

    public static final int CLASS_ID = 0x5a1d2e7c;

    public long chatId;
    public int userId;
    public int role;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        chatId = stream.readLong(exception);
        userId = stream.readInt(exception);
        role = stream.readInt(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeLong(chatId);
        stream.writeInt(userId);
        stream.writeInt(role);
    }

    @Override
    public Message parseResponse(DataStream stream, int constructor, boolean exception) {
        return Message.create(stream, constructor, exception);
    }
}
