package theming;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

/**
 * Asks for the themes; flags bit 1 asks for the ones the user picked.
 */
public class ThemeRequest extends RpcObject implements RpcRequest<ThemeList> {

    public int flags;
    public ThemeQuery query;

    public static final int CLASS_ID = 0xdb8735f6;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    /**
     * Bit 2 of flags marks a query and is set from it here.
     */
    @Override
    public void writeTo(DataStream stream) {
        flags = query != null ? flags | 2 : flags & ~2;
        stream.writeInt(CLASS_ID);
        stream.writeInt(flags);
        if ((flags & 2) != 0) {
            query.writeTo(stream);
        }
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        flags = stream.readInt(exception);
        if ((flags & 2) != 0) {
            stream.readInt(exception);
            query = new ThemeQuery();
            query.readFrom(stream, exception);
        }
    }

    @Override
    public ThemeList parseResponse(DataStream stream, int constructor, boolean exception) {
        return ThemeList.read(stream, constructor, exception);
    }
}
