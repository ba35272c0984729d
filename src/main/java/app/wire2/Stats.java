package app.wire2;

import rpc.RpcObject;
import transport.DataStream;

/**
 * Body is one long and three ints, in the order token, width, height, depth.
 */
public class Stats extends RpcObject {
    public long token;
    public int width;
    public int height;
    public int depth;

    /**
     * Only class id 0xff10e86a maps to Stats. Any other id throws when allowClazz is set and
     * returns null otherwise.
     */
    public static Stats createStats(DataStream stream, int id, boolean allowClazz){
        Stats stats;
        switch (id){
            case 0xff10e86a: stats = new Stats(); break;
            default:
                if(allowClazz) throw new AssertionError();
                return null;
        }
        stats.readFrom(stream, allowClazz);
        return stats;
    }

    @Override
    public void readFrom(DataStream stream, boolean allowClazz) {
        token = stream.readLong(allowClazz);
        width = stream.readInt(allowClazz);
        height = stream.readInt(allowClazz);
        depth = stream.readInt(allowClazz);
    }

    @Override
    public int getClassId() {
        return 0xff10e86a;
    }
}
