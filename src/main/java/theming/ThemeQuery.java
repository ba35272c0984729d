package theming;

import rpc.RpcObject;
import transport.DataStream;

/**
 * Asks for the whole theme catalogue.
 */
public class ThemeQuery extends RpcObject {

    public static final int CLASS_ID = 0xcdf10153;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
    }
}
