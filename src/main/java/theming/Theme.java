package theming;

import rpc.RpcObject;
import transport.DataStream;

/**
 * A theme the user can pick.
 */
public class Theme extends RpcObject {

    public static final int CLASS_ID = 0x887d5396;

    public long id;
    public String name;

    /**
     * Builds the object for a constructor id already read from the stream. An unknown id throws
     * when exception is set, otherwise gives null.
     */
    public static Theme read(DataStream stream, int constructor, boolean exception) {
        Theme result;
        switch (constructor) {
            case Theme.CLASS_ID:
                result = new Theme();
                break;
            default:
                if (exception) {
                    throw new RuntimeException("Can't parse Theme " + Integer.toHexString(constructor));
                }
                return null;
        }
        result.readFrom(stream, exception);
        return result;
    }

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        id = stream.readLong(exception);
        name = stream.readString(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeLong(id);
        stream.writeString(name);
    }
}
