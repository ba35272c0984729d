package net.lordatro.schema;

import transport.DataStream;

/**
 * A live room that has ended: its chat and how long it ran, in seconds.
 */
public class AccountsListRequest extends CallInfo {

    public static final int CLASS_ID = -1471415400;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        chatId = stream.readLong(exception);
        duration = stream.readInt(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeLong(chatId);
        stream.writeInt(duration);
    }
}
