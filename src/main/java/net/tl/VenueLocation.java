package net.tl;

import transport.DataStream;

/**
 * A money transfer shown in the chat: its amount (rating) and note.
 */
public class VenueLocation extends TlObject {

    public static final int CLASS_ID = 0xd016b6cb;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        rating = (float) stream.readDouble(exception);
        text = stream.readString(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeDouble(rating);
        stream.writeString(text);
    }
}
