/*
 * Base for the payload classes. It holds the union of their fields, and each subclass uses only
 * its own. readObject maps a class id to a new instance of the matching subclass, then has it read
 * its fields from the stream.
 */
package app.serial;

import app.serialization.SerializedObject;
import transport.DataStream;
import rpc.RpcObject;

public abstract class TlObject extends RpcObject {
    public String text;
    public int first;
    public int second;
    public SerializedObject nested;
    public long timestamp;
    public String value;

    public static TlObject readObject(DataStream stream, int id, boolean boxed) {
        TlObject obj = null;
        switch (id) {
            case ComplexPayload.CID:
                obj = new ComplexPayload();
                break;
            case PairPayload.CID:
                obj = new PairPayload();
                break;
            case LongPayload.CID:
                obj = new LongPayload();
                break;
            case StringPayload.CID:
                obj = new StringPayload();
                break;
            case EmptyPayload.CID:
                obj = new EmptyPayload();
                break;
            default: {
                // For an unknown id with boxed set, this is an AssertionError; otherwise the
                // caller gets null and must handle it.
                if (boxed) throw new AssertionError();
                return null;
            }
        }
        obj.readFrom(stream, boxed);
        return obj;
    }
}
