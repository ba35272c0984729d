/*
 * Request that writes its class id, then kind, amount and level, and accepts a reply only when the
 * reply's class id is Feed's; any other id gives null, or an AssertionError when strict is set.
 */
package brivovia;

import rpc.RpcRequest;
import rpc.RpcObject;
import transport.DataStream;

public class Badge extends RpcObject implements RpcRequest<Feed> {
    public int kind;
    public long amount;
    public int level;

    @Override
    public void writeTo(DataStream out) {
        out.writeInt(getClassId());
        out.writeInt(kind);
        out.writeLong(amount);
        out.writeInt(level);
    }

    @Override
    public int getClassId() {
        return 1935117886;
    }

    @Override
    public Feed parseResponse(DataStream in, int classId, boolean strict) {
        Feed f;
        switch (classId) {
            default:
                if (strict)
                    throw new AssertionError();
                return null;
            case 1045427587:
                f = new Feed();
                break;
        }
        // The caller has already read the class id, so Feed reads only the body.
        f.readFrom(in, strict);
        return f;
    }

}
