/*
 * Decodes a measurement of label, weight and unit through an id-checking factory. Only reading is
 * present here, with no writeTo.
 */
package app.rpc;

import rpc.RpcObject;
import transport.DataStream;

public class Measurement extends RpcObject {

    /**
     * On a matching id it fills a new instance. Otherwise it throws AssertionError with the id in
     * hex when exact is true, or returns null when it is false.
     */
    public static Measurement deserialize(DataStream s, int magic, boolean exact) {
        Measurement o;
        switch (magic) {
            case 134741607:
                o = new Measurement();
                o.readFrom(s, exact);
                break;
            default:
                if (exact) {
                    throw new AssertionError("Bad magic " + Integer.toHexString(magic));
                }
                o = null;
                break;
        }
        return o;
    }

    public String label;
    public double weight;
    public String unit;

    @Override
    public void readFrom(DataStream s, boolean hasExtra) {
        label = s.readString(hasExtra);
        weight = s.readDouble(hasExtra);
        unit = s.readString(hasExtra);
    }

    @Override
    public int getClassId() {
        return 134741607;
    }
}
