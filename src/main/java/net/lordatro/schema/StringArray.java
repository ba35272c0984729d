package net.lordatro.schema;

import java.util.ArrayList;

import rpc.RpcObject;
import transport.DataStream;

/**
 * Language list: codes, names and native names, three parallel lists.
 */
public class StringArray extends RpcObject {

    public static final int CLASS_ID = 0x0c1f411c;

    public ArrayList<String> codes = new ArrayList<>();
    public ArrayList<String> names = new ArrayList<>();
    public ArrayList<String> nativeNames = new ArrayList<>();

    /**
     * Builds the object for a constructor id already read from the stream. An unknown id throws
     * when exception is set, otherwise gives null.
     */
    public static StringArray read(DataStream stream, int constructor, boolean exception) {
        StringArray result;
        switch (constructor) {
            case StringArray.CLASS_ID:
                result = new StringArray();
                break;
            default:
                if (exception) {
                    throw new RuntimeException("Can't parse StringArray " + Integer.toHexString(constructor));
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
        int codesCount = stream.readInt(exception);
        for (int i = 0; i < codesCount; i++) {
            codes.add(stream.readString(exception));
        }
        int namesCount = stream.readInt(exception);
        for (int i = 0; i < namesCount; i++) {
            names.add(stream.readString(exception));
        }
        int nativeNamesCount = stream.readInt(exception);
        for (int i = 0; i < nativeNamesCount; i++) {
            nativeNames.add(stream.readString(exception));
        }
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeInt(codes.size());
        for (String item : codes) {
            stream.writeString(item);
        }
        stream.writeInt(names.size());
        for (String item : names) {
            stream.writeString(item);
        }
        stream.writeInt(nativeNames.size());
        for (String item : nativeNames) {
            stream.writeString(item);
        }
    }
}
