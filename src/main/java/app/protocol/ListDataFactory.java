package app.protocol;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

/**
 * Asks for the installed sticker sets; an empty etag asks for the full list.
 */
public class ListDataFactory extends RpcObject implements RpcRequest<ListData> {

    public static final int CLASS_ID = 0xf2a74de4;

    public String etag;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        etag = stream.readString(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeString(etag);
    }

    @Override
    public ListData parseResponse(DataStream stream, int constructor, boolean exception) {
        return ListData.read(stream, constructor, exception);
    }
}
