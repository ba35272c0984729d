/*
 * Holds a price of amount, rate and currency that can be both encoded and decoded. writeTo
 * prefixes the class id, and deserialize consumes that id before readFrom reads the three fields.
 */
package app.rpc;

import rpc.RpcObject;
import transport.DataStream;

public class PriceValue extends RpcObject {

    /**
     * A mismatch throws AssertionError with the id in hex when exact is true, or returns null with
     * nothing further read when exact is false.
     */
    public static PriceValue deserialize(DataStream s, int magic, boolean exact) {
        PriceValue o;
        switch (magic) {
            case -507135886:
                o = new PriceValue();
                o.readFrom(s, exact);
                break;
            default:
                if (exact) {
                    throw new AssertionError("Bad cst " + Integer.toHexString(magic));
                }
                o = null;
                break;
        }
        return o;
    }

    public long amount;
    public double rate;
    public String currency;

    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        s.writeLong(amount);
        s.writeDouble(rate);
        s.writeString(currency);
    }

    @Override
    public int getClassId() {
        return -507135886;
    }

    @Override
    public void readFrom(DataStream s, boolean hasExtra) {
        amount = s.readLong(hasExtra);
        rate = s.readDouble(hasExtra);
        currency = s.readString(hasExtra);
    }
}
