/*
 * Decodes a counted list of measurements, reading each element's id before handing it to
 * Measurement's factory.
 */
package app.rpc;

import java.util.ArrayList;

import rpc.RpcObject;
import transport.DataStream;

public class MeasurementList extends RpcObject {

    public ArrayList<Measurement> measurements = new ArrayList<>();

    @Override
    public void readFrom(DataStream s, boolean hasExtra) {
        // A count of 0 leaves the list empty. Mismatched elements are added as null when hasExtra
        // is false.
        int n = s.readInt(hasExtra);
        for (int i = 0; i < n; i++) {
            measurements.add(Measurement.deserialize(s, s.readInt(hasExtra), hasExtra));
        }
    }

    @Override
    public int getClassId() {
        return -1714364857;
    }
}
