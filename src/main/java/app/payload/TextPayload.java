/*
 * Record of three strings and two flags that writes its class id and then the fields, and reads
 * the fields back in the same order. The static read checks the given id: a match builds a new
 * instance and fills it from the stream. Any other id returns null, or throws AssertionError when
 * boxed is set.
 */
package app.payload;

import rpc.RpcObject;
import transport.DataStream;

public class TextPayload extends RpcObject {

    public String name;
    public String label;
    public String key;
    public boolean active;
    public boolean visible;

    public static TextPayload read(DataStream in, int id, boolean boxed) {
        switch (id) {
            case -1009493090:
                TextPayload base = new TextPayload();
                base.readFrom(in, boxed);
                return base;
            default:
                if(boxed) {
                    throw new AssertionError();
                }
                return null;
        }
    }

    @Override
    public void writeTo(DataStream out) {
        out.writeInt(getClassId());
        out.writeString(name);
        out.writeString(label);
        out.writeString(key);
        out.writeBool(active);
        out.writeBool(visible);
    }

    @Override
    public int getClassId() {
        return -1009493090;
    }

    @Override
    public void readFrom(DataStream in, boolean boxed) {
        // The order here must mirror writeTo without the leading id, because read receives the id
        // as a parameter instead of reading it.
        name = in.readString(boxed);
        label = in.readString(boxed);
        key = in.readString(boxed);
        active = in.readBool(boxed);
        visible = in.readBool(boxed);
    }
}
