/*
 * Request with a title and a time, written after its class id, whose reply is built as a Post only
 * when the reply's class id is Post's.
 */
package brivovia;

import rpc.RpcRequest;
import rpc.RpcObject;
import transport.DataStream;

public class PostSummary extends RpcObject implements RpcRequest<Post> {
    public String title;
    public long time;

    @Override
    public void writeTo(DataStream out) {
        out.writeInt(getClassId());
        out.writeString(title);
        out.writeLong(time);
    }

    @Override
    public int getClassId() {
        return 666675898;
    }

    @Override
    public Post parseResponse(DataStream in, int classId, boolean strict) {
        Post p;
        switch (classId) {
            default:
                if (strict)
                    throw new AssertionError();
                return null;
            case 443948600:
                p = new Post();
                break;
        }
        p.readFrom(in, strict);
        return p;
    }

}
