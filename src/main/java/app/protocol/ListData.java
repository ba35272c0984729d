package app.protocol;

import java.util.ArrayList;

import rpc.RpcObject;
import transport.DataStream;

/**
 * The installed sticker sets: ids with, at the same index, each set's version (codes) and order
 * weight (flags); label is the etag to send with the next request.
 */
public class ListData extends RpcObject {

    public static final int CLASS_ID = 0x52e6b438;

    public String label;
    public ArrayList<Long> ids = new ArrayList<>();
    public ArrayList<Integer> codes = new ArrayList<>();
    public ArrayList<Integer> flags = new ArrayList<>();

    public static ListData read(DataStream stream, int constructor, boolean exception) {
        if (constructor != CLASS_ID) {
            if (exception) {
                throw new RuntimeException("Can't parse sticker list " + Integer.toHexString(constructor));
            }
            return null;
        }
        ListData result = new ListData();
        result.readFrom(stream, exception);
        return result;
    }

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        label = stream.readString(exception);
        int count = stream.readInt(exception);
        for (int i = 0; i < count; i++) {
            ids.add(stream.readLong(exception));
        }
        count = stream.readInt(exception);
        for (int i = 0; i < count; i++) {
            codes.add(stream.readInt(exception));
        }
        count = stream.readInt(exception);
        for (int i = 0; i < count; i++) {
            flags.add(stream.readInt(exception));
        }
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeString(label);
        stream.writeInt(ids.size());
        for (long id : ids) {
            stream.writeLong(id);
        }
        stream.writeInt(codes.size());
        for (int code : codes) {
            stream.writeInt(code);
        }
        stream.writeInt(flags.size());
        for (int flag : flags) {
            stream.writeInt(flag);
        }
    }
}
