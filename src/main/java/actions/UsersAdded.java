package actions;

import java.util.ArrayList;

import transport.DataStream;

/**
 * Members were added.
 */
public class UsersAdded extends MessageAction {

    public static final int CLASS_ID = 0xed81e0dc;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        int userIdsCount = stream.readInt(exception);
        for (int i = 0; i < userIdsCount; i++) {
            userIds.add(stream.readInt(exception));
        }
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeInt(userIds.size());
        for (Integer item : userIds) {
            stream.writeInt(item);
        }
    }
}
