package net.lordatro.schema;

import java.util.ArrayList;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;
import wire2.Envelope;

/**
 * Invites users to a room.
 */
public class InviteParticipantsRequest extends RpcObject implements RpcRequest<Envelope> {

    public static final int CLASS_ID = 0x64bd01a1;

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
    public Envelope parseResponse(DataStream stream, int constructor, boolean exception) {
        return Envelope.create(stream, constructor, exception);
    }
}
