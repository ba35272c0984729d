package net.lordatro.schema;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;
import wire2.Envelope;

/**
 * Removes a participant from a room.
 */
public class KickParticipantRequest extends RpcObject implements RpcRequest<Envelope> {

    public static final int CLASS_ID = 0xffb3df1d;

    public long chatId;
    public int userId;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        chatId = stream.readLong(exception);
        userId = stream.readInt(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeLong(chatId);
        stream.writeInt(userId);
    }

    @Override
    public Envelope parseResponse(DataStream stream, int constructor, boolean exception) {
        return Envelope.create(stream, constructor, exception);
    }
}
