/*
 * Carries no fields. writeTo emits only the class id that SerializedObject.read maps back to this
 * type, and readFrom reads nothing.
 */
package app.serialization;

import transport.DataStream;

public class EmptyObject extends SerializedObject {

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
    }

    @Override
    public int getClassId() {
        return 566598327;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {

    }
}
