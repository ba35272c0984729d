/*
 * Parameterless request that writes only its class id. The reply must carry its expected tag,
 * after which RpcVector.readItems reads the items through readPair, and each item must in turn
 * start with IdPair's class id.
 */
package app.serial2;

import rpc.RpcObject;
import rpc.RpcRequest;
import rpc.RpcVector;
import transport.DataStream;

import java.util.function.Function;

public class PairContainerFactory extends RpcObject implements RpcRequest<RpcVector<IdPair>> {

    /**
     * Reads the item's own tag and returns null on mismatch in lenient mode or throws
     * AssertionError in strict mode.
     */
    private static IdPair readPair(boolean strict, DataStream in) {
        int tag = in.readInt(strict);
        if (tag != 85735525) {
            if (!strict) return null;
            throw new AssertionError();
        }
        IdPair pair = new IdPair();
        pair.readFrom(in, strict);
        return pair;
    }

    @Override
    public void writeTo(DataStream out) {
        out.writeInt(getClassId());
    }

    @Override
    public int getClassId() {
        return -311155281;
    }

    @Override
    public RpcVector<IdPair> parseResponse(DataStream in, int tag, boolean strict) {
        if (tag != 1521869211) {
            if (!strict) return null;
            throw new AssertionError();
        }
        RpcVector<IdPair> vec = new RpcVector<>();
        // The lambda captures strict and adapts readPair's parameter order to the one-argument
        // function readItems takes.
        vec.readItems(in, strict, (Function<DataStream, IdPair>) din -> readPair(strict, din));
        return vec;
    }
}
