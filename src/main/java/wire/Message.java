/*
 * Abstract base for the five response message kinds. create picks the subclass from a class id the
 * caller has already read, then that subclass reads its body. The base holds the union of all
 * variants' fields, and each subclass writes and reads only its own subset, leaving the others at
 * their defaults.
 */
package wire;

import java.util.ArrayList;

import app.payload.TextPayload;
import rpc.RpcObject;
import transport.DataStream;

public abstract class Message extends RpcObject {
    // Instantiates the subclass registered for classId and reads its fields from the stream
    public static Message create(DataStream s, int classId, boolean useConstructor) {
        Message result;
        switch(classId) {
            case Wrapper.CLASS_ID:
                result = new Wrapper();
                break;
            case Chunk.CLASS_ID:
                result = new Chunk();
                break;
            case Batch.CLASS_ID:
                result = new Batch();
                break;
            case Frame.CLASS_ID:
                result = new Frame();
                break;
            case Marker.CLASS_ID:
                result = new Marker();
                break;
            default:
                // An unknown id is fatal when useConstructor is true. Otherwise null is returned
                // and the stream is left untouched.
                if (useConstructor)
                    throw new AssertionError();
                return null;
        }
        result.readFrom(s, useConstructor);
        return result;
    }
    public long timestamp;
    public Header header;
    public int level;
    public byte[] payload;
    public int count;
    public int width;
    public int height;
    public byte[] extra;
    /**
     * items starts empty and active starts true. Batch is the only variant that serializes these,
     * together with data, offset and status.
     */
    public ArrayList<TextPayload> items = new ArrayList<>();
    public byte[] data;
    public long offset;
    public int status;
    public int code;
    public boolean active = true;
}
