/*
 * Reply record of a timestamp, a nested location object, text, like and share counts and an active
 * flag, with readFrom taking the fields in exactly the order writeTo emits them after the class
 * id.
 */
package brivovia;

import net.lordatro.schema.CallListResponse;
import rpc.RpcObject;
import transport.DataStream;

public class Post extends RpcObject {
    public long timestamp;
    public CallListResponse location;
    public String text;
    public int likes;
    public int shares;
    public boolean active;

    @Override
    public void writeTo(DataStream out) {
        out.writeInt(getClassId());
        out.writeLong(timestamp);
        location.writeTo(out);
        out.writeString(text);
        out.writeInt(likes);
        out.writeInt(shares);
        out.writeBool(active);
    }

    @Override
    public int getClassId() {
        return 443948600;
    }

    @Override
    public void readFrom(DataStream in, boolean strict) {
        timestamp = in.readLong(strict);
        // The nested object is preceded by its own class id, which CallListResponse.read uses to
        // pick the type.
        location = CallListResponse.read(in, in.readInt(strict), strict);
        text = in.readString(strict);
        likes = in.readInt(strict);
        shares = in.readInt(strict);
        active = in.readBool(strict);
    }

}
