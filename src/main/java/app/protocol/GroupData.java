package app.protocol;

import java.util.ArrayList;

import net.tl.MessageMedia;
import rpc.RpcObject;
import transport.DataStream;

/**
 * A sticker set: id, access hash, short name, title, author (host), link path, sticker count,
 * thumbnail host (height), version, stickers (items) and display order.
 */
public class GroupData extends RpcObject {

    public static final int CLASS_ID = 0x7561c8ac;

    public int flags;
    public long id;
    public long accessHash;
    public String shortName;
    public String title;
    public String host;
    public String path;
    public int stickerCount;
    public int height;
    public int version;
    public ArrayList<MessageMedia> items = new ArrayList<>();
    public int order;

    /**
     * Builds the object for a constructor id already read from the stream. An unknown id throws
     * when exception is set, otherwise gives null.
     */
    public static GroupData read(DataStream stream, int constructor, boolean exception) {
        GroupData result;
        switch (constructor) {
            case GroupData.CLASS_ID:
                result = new GroupData();
                break;
            default:
                if (exception) {
                    throw new RuntimeException("Can't parse GroupData " + Integer.toHexString(constructor));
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
        flags = stream.readInt(exception);
        id = stream.readLong(exception);
        accessHash = stream.readLong(exception);
        shortName = stream.readString(exception);
        title = stream.readString(exception);
        host = stream.readString(exception);
        path = stream.readString(exception);
        stickerCount = stream.readInt(exception);
        height = stream.readInt(exception);
        version = stream.readInt(exception);
        int itemsCount = stream.readInt(exception);
        for (int i = 0; i < itemsCount; i++) {
            MessageMedia item = MessageMedia.read(stream, stream.readInt(exception), exception);
            if (item == null) {
                return;
            }
            items.add(item);
        }
        order = stream.readInt(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeInt(flags);
        stream.writeLong(id);
        stream.writeLong(accessHash);
        stream.writeString(shortName);
        stream.writeString(title);
        stream.writeString(host);
        stream.writeString(path);
        stream.writeInt(stickerCount);
        stream.writeInt(height);
        stream.writeInt(version);
        stream.writeInt(items.size());
        for (MessageMedia item : items) {
            item.writeTo(stream);
        }
        stream.writeInt(order);
    }
}
