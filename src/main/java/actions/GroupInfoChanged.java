package actions;

import transport.DataStream;

/**
 * The group name or picture changed; flags says which.
 */
public class GroupInfoChanged extends MessageAction {

    public static final int CLASS_ID = 0x949f108f;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        flags = stream.readInt(exception);
        oldSubject = stream.readString(exception);
        newSubject = stream.readString(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeInt(flags);
        stream.writeString(oldSubject);
        stream.writeString(newSubject);
    }
}
