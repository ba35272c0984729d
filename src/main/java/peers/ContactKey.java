package peers;

import transport.DataStream;

/**
 * A user as a dialog peer.
 */
public class ContactKey extends Location2 {

    public static final int CLASS_ID = 0x7c600ee3;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        userId = stream.readInt(exception);
        peerId = userId;
        id = userId;
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeInt(userId);
    }
}
