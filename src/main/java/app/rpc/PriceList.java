/*
 * Holds a counted list of PriceValue elements that can be both encoded and decoded. Each element
 * writes its own class id, and readFrom reads that id before calling PriceValue's factory.
 */
package app.rpc;

import java.util.ArrayList;

import rpc.RpcObject;
import transport.DataStream;

public class PriceList extends RpcObject {

    public final ArrayList<PriceValue> prices = new ArrayList<>();

    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        // The count goes first so the reader knows how many id-prefixed elements follow; an empty
        // list writes just 0.
        s.writeInt(prices.size());
        for (PriceValue e : prices) {
            e.writeTo(s);
        }
    }

    @Override
    public int getClassId() {
        return -2046370624;
    }

    @Override
    public void readFrom(DataStream s, boolean hasExtra) {
        int n = s.readInt(hasExtra);
        for (int i = 0; i < n; i++) {
            prices.add(PriceValue.deserialize(s, s.readInt(hasExtra), hasExtra));
        }
    }
}
