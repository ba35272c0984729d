/*
 * Serializes the text field after its class id. readFrom reads just the string, because
 * SerializedObject.read has already consumed the id to choose this class.
 */
package app.serialization;

import transport.DataStream;

public class TextObject extends SerializedObject {

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeString(text);
    }

    @Override
    public int getClassId() {
        return 1407493923;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        text = stream.readString(exception);
    }
}
