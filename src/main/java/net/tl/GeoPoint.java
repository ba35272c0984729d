package net.tl;

import transport.DataStream;

/**
 * A shared place; text holds its name and address as the map picker builds it.
 */
public class GeoPoint extends LocationMedia {

    public static final int CLASS_ID = 0xd610e16d;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        latitude = stream.readDouble(exception);
        longitude = stream.readDouble(exception);
        text = stream.readString(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeDouble(latitude);
        stream.writeDouble(longitude);
        stream.writeString(text);
    }
}
