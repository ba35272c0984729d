package peers;

import transport.DataStream;

/**
 * A user addressed in a request (media and history lookups by owner).
 */
public class UserPeer extends Location2 {

    public static final int CLASS_ID = 0x5ddf4ca0;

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
