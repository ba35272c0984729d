package actions;

import transport.DataStream;

/**
 * A payment: its id, status, amount and details (operator).
 */
public class ContentInfo extends MessageAction {

    public static final int CLASS_ID = 0x414307fa;

    public long itemId;
    public int status;
    public double amount;
    public String details;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        itemId = stream.readLong(exception);
        status = stream.readInt(exception);
        amount = stream.readDouble(exception);
        details = stream.readString(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeLong(itemId);
        stream.writeInt(status);
        stream.writeDouble(amount);
        stream.writeString(details);
    }
}
