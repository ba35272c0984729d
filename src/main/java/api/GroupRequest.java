package api;

import app.wire2.Message;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

/**
 * Edits a group: name, options and, when changes bit 1 is set, the picture.
 */
public class GroupRequest extends RpcObject implements RpcRequest<Message> {

    public static final int CLASS_ID = 0xaba62e04;

    public long chatId;
    public int flags;
    public int changes;
    public String name;
    public int iconOption;
    public int pictureDC;
    public String pictureName;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        chatId = stream.readLong(exception);
        flags = stream.readInt(exception);
        changes = stream.readInt(exception);
        name = stream.readString(exception);
        iconOption = stream.readInt(exception);
        if ((changes & 1) != 0) {
            pictureDC = stream.readInt(exception);
        }
        if ((changes & 1) != 0) {
            pictureName = stream.readString(exception);
        }
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeLong(chatId);
        stream.writeInt(flags);
        stream.writeInt(changes);
        stream.writeString(name);
        stream.writeInt(iconOption);
        if ((changes & 1) != 0) {
            stream.writeInt(pictureDC);
        }
        if ((changes & 1) != 0) {
            stream.writeString(pictureName);
        }
    }

    @Override
    public Message parseResponse(DataStream stream, int constructor, boolean exception) {
        return Message.create(stream, constructor, exception);
    }
}
