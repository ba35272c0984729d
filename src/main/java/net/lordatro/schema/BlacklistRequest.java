package net.lordatro.schema;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

/**
 * Asks for the users barred from a room.
 */
public class BlacklistRequest extends RpcObject implements RpcRequest<ParticipantsResponse> {

    public static final int CLASS_ID = 0x46cb4640;

    public long callId;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        callId = stream.readLong(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeLong(callId);
    }

    @Override
    public ParticipantsResponse parseResponse(DataStream stream, int constructor, boolean exception) {
        return ParticipantsResponse.read(stream, constructor, exception);
    }
}
