/*
 * Pair of ints read as two consecutive values, first then second; its class id is the tag
 * PairContainerFactory requires before each pair.
 */
package app.serial2;

import rpc.RpcObject;
import transport.DataStream;

public class IdPair extends RpcObject {
    public int first;
    public int second;

    @Override
    public void readFrom(DataStream in, boolean strict) {
        first = in.readInt(strict);
        second = in.readInt(strict);
    }

    @Override
    public int getClassId() {
        return 85735525;
    }
}
