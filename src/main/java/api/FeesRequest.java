package api;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

/**
 * Asks for the invite link of a group; reset replaces the old one.
 */
public class FeesRequest extends RpcObject implements RpcRequest<LimitsResponse> {

    public static final int CLASS_ID = 0xea41d184;

    public long chatId;
    public boolean reset;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        chatId = stream.readLong(exception);
        reset = stream.readBool(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeLong(chatId);
        stream.writeBool(reset);
    }

    @Override
    public LimitsResponse parseResponse(DataStream stream, int constructor, boolean exception) {
        return LimitsResponse.read(stream, constructor, exception);
    }
}
