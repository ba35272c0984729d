/*
 * Serializes a timestamp by writing its class id and then the long date field. readFrom reads only
 * the long, because SerializedObject.read has already taken the id to pick this class.
 */
package app.serialization;

import transport.DataStream;

public class DateObject extends SerializedObject {

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeLong(date);
    }

    @Override
    public int getClassId() {
        return 1855184138;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        date = stream.readLong(exception);
    }
}
