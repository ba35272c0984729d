package actions;

import transport.DataStream;

/**
 * The history was cleared.
 */
public class HistoryCleared extends MessageAction {

    public static final int CLASS_ID = 0x17d8e0dc;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
    }
}
