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
     * Only class id 0xff10e86a maps to Stats. Any other id throws when exception is set and
     * returns null otherwise.
     */
    public static Stats createStats(DataStream stream, int id, boolean exception){
        Stats stats;
        switch (id){
            case 0xff10e86a: stats = new Stats(); break;
            default:
                if(exception) throw new AssertionError();
                return null;
        }
        stats.readFrom(stream, exception);
        return stats;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        token = stream.readLong(exception);
        width = stream.readInt(exception);
        height = stream.readInt(exception);
        depth = stream.readInt(exception);
    }

    @Override
    public int getClassId() {
        return 0xff10e86a;
    }
}
