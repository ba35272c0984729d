/*
 * Serializable item holding text, sequence, offset and flags. create builds one from a stream
 * after the caller has read its class id, and writeTo emits that id first.
 */
package app.protocol2;

import rpc.RpcObject;
import transport.DataStream;

public class Payload extends RpcObject {

    public String text;
    public int sequence;
    public int offset;
    public int flags;

    public static Payload create(DataStream stream, int cl, boolean exception) {
        // For any other class id, create throws AssertionError when exception is true and
        // otherwise returns null.
        if (cl == 366639912) {
            Payload r = new Payload();
            r.readFrom(stream, exception);
            return r;
        }
        if (exception) throw new AssertionError();
        return null;
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        // The field order sequence, offset, text, flags must match readFrom exactly.
        stream.writeInt(sequence);
        stream.writeInt(offset);
        stream.writeString(text);
        stream.writeInt(flags);
    }

    @Override
    public int getClassId() {
        return 366639912;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        sequence = stream.readInt(exception);
        offset = stream.readInt(exception);
        text = stream.readString(exception);
        flags = stream.readInt(exception);
    }
}
