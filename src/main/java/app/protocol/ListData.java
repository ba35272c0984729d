package app.protocol;

import java.util.ArrayList;

import rpc.RpcObject;
import transport.DataStream;

/**
 * The installed sticker sets: ids with, at the same index, each set's version and order
 * weight; etag is the one to send with the next request.
 */
public class ListData extends RpcObject {

    public static final int CLASS_ID = 0x52e6b438;

    public String etag;
    public ArrayList<Long> ids = new ArrayList<>();
    public ArrayList<Integer> versions = new ArrayList<>();
    public ArrayList<Integer> weights = new ArrayList<>();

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
        etag = stream.readString(exception);
        int count = stream.readInt(exception);
        for (int i = 0; i < count; i++) {
            ids.add(stream.readLong(exception));
        }
        count = stream.readInt(exception);
        for (int i = 0; i < count; i++) {
            versions.add(stream.readInt(exception));
        }
        count = stream.readInt(exception);
        for (int i = 0; i < count; i++) {
            weights.add(stream.readInt(exception));
        }
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeString(etag);
        stream.writeInt(ids.size());
        for (long id : ids) {
            stream.writeLong(id);
        }
        stream.writeInt(versions.size());
        for (int version : versions) {
            stream.writeInt(version);
        }
        stream.writeInt(weights.size());
        for (int weight : weights) {
            stream.writeInt(weight);
        }
    }
}
