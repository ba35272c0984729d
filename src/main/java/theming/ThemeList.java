package theming;

import java.util.ArrayList;

import rpc.RpcObject;
import transport.DataStream;

/**
 * A list of themes; items is the same list.
 */
public class ThemeList extends RpcObject {

    public static final int CLASS_ID = 0x6bd9751e;

    public ArrayList<Theme> themes = new ArrayList<>();

    /**
     * Builds the object for a constructor id already read from the stream. An unknown id throws
     * when exception is set, otherwise gives null.
     */
    public static ThemeList read(DataStream stream, int constructor, boolean exception) {
        ThemeList result;
        switch (constructor) {
            case ThemeList.CLASS_ID:
                result = new ThemeList();
                break;
            default:
                if (exception) {
                    throw new RuntimeException("Can't parse ThemeList " + Integer.toHexString(constructor));
                }
                return null;
        }
        result.readFrom(stream, exception);
        return result;
    }

    public ArrayList<Theme> items = themes;

    public void serialize(DataStream stream) {
        writeTo(stream);
    }

    /**
     * Reads the body after the caller has consumed the constructor id.
     */
    public void deserialize(DataStream stream, boolean exception) {
        readFrom(stream, exception);
    }

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        int themesCount = stream.readInt(exception);
        for (int i = 0; i < themesCount; i++) {
            Theme item = Theme.read(stream, stream.readInt(exception), exception);
            if (item == null) {
                return;
            }
            themes.add(item);
        }
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeInt(themes.size());
        for (Theme item : themes) {
            item.writeTo(stream);
        }
    }
}
