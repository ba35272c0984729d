package update;

import rpc.RpcObject;
import transport.DataStream;

/**
 * Answer to the update check: flags bit 1 (available) says this version must be replaced.
 */
public class AppUpdate extends RpcObject {

    public int flags;
    public boolean available;

    public static final int CLASS_ID = 0xf90d889f;

    /**
     * Builds the object for a constructor id already read from the stream. An unknown id throws
     * when exception is set, otherwise gives null.
     */
    public static AppUpdate read(DataStream stream, int constructor, boolean exception) {
        AppUpdate result;
        switch (constructor) {
            case AppUpdate.CLASS_ID:
                result = new AppUpdate();
                break;
            default:
                if (exception) {
                    throw new RuntimeException("Can't parse AppUpdate " + Integer.toHexString(constructor));
                }
                return null;
        }
        result.readFrom(stream, exception);
        return result;
    }

    /**
     * Stores the update for later; deserialize reads it back. Neither writes the constructor id.
     */
    public void serialize(DataStream stream) {
        flags = available ? flags | 1 : flags & ~1;
        stream.writeInt(flags);
    }

    public void deserialize(DataStream stream, boolean exception) {
        readFrom(stream, exception);
    }

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        flags = stream.readInt(exception);
        available = (flags & 1) != 0;
    }

    @Override
    public void writeTo(DataStream stream) {
        flags = available ? flags | 1 : flags & ~1;
        stream.writeInt(CLASS_ID);
        stream.writeInt(flags);
    }
}
