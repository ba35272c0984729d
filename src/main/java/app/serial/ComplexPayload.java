/*
 * Payload holding a string and one nested object. readFrom takes the text, then a factory id that
 * SerializedObject.read uses to build the nested value. writeTo emits the class id first; readFrom
 * does not read it, since readObject receives the id separately.
 */
package app.serial;

import app.serialization.SerializedObject;
import transport.DataStream;

public class ComplexPayload extends TlObject {
    public static final int CID = -1707272049;

    @Override
    public int getClassId() {
        return CID;
    }

    @Override
    public void readFrom(DataStream stream, boolean boxed) {
        text = stream.readString(boxed);
        int factoryId = stream.readInt(boxed);
        nested = SerializedObject.read(stream, factoryId, boxed);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeString(text);
        nested.writeTo(stream);
    }
}
