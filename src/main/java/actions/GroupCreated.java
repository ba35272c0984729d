package actions;

import java.util.ArrayList;

import transport.DataStream;

/**
 * The group was created with a title and its first members.
 */
public class GroupCreated extends MessageAction {

    public static final int CLASS_ID = 0xae5e16ce;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        title = stream.readString(exception);
        int userIdsCount = stream.readInt(exception);
        for (int i = 0; i < userIdsCount; i++) {
            userIds.add(stream.readInt(exception));
        }
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeString(title);
        stream.writeInt(userIds.size());
        for (Integer item : userIds) {
            stream.writeInt(item);
        }
    }
}
