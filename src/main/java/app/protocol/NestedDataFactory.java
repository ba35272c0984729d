package app.protocol;

import app.serialization.SerializedObject;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

/**
 * Asks for one sticker set, named by id (DateObject) or short name (TextObject).
 */
public class NestedDataFactory extends RpcObject implements RpcRequest<GroupData> {

    public static final int CLASS_ID = 0xa7fc22e5;

    public SerializedObject payload;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        payload = SerializedObject.read(stream, stream.readInt(exception), exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        payload.writeTo(stream);
    }

    @Override
    public GroupData parseResponse(DataStream stream, int constructor, boolean exception) {
        return GroupData.read(stream, constructor, exception);
    }
}
