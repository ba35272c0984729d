package peers;

import transport.DataStream;

/**
 * A group chat as a dialog peer.
 */
public class ChatPeer extends Location2 {

    public static final int CLASS_ID = 0x96030b8e;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        chatId = stream.readLong(exception);
        id = chatId;
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeLong(chatId);
    }
}
