package z9;

import java.util.ArrayList;

import app.wire2.Message;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

/**
 * Adds users to a group; the reply holds the updates.
 */
public class AddMembersRequest extends RpcObject implements RpcRequest<Message> {

    public static final int CLASS_ID = 0x3ee62257;

    public long chatId;
    public ArrayList<Integer> userIds = new ArrayList<>();

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        chatId = stream.readLong(exception);
        int userIdsCount = stream.readInt(exception);
        for (int i = 0; i < userIdsCount; i++) {
            userIds.add(stream.readInt(exception));
        }
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeLong(chatId);
        stream.writeInt(userIds.size());
        for (Integer item : userIds) {
            stream.writeInt(item);
        }
    }

    @Override
    public Message parseResponse(DataStream stream, int constructor, boolean exception) {
        return Message.create(stream, constructor, exception);
    }
}
