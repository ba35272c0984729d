/*
 * A list of venues written as its class id, a count, and then each venue with its own class id,
 * and read back in the same layout.
 */
package app.net.venues;

import java.util.ArrayList;

import rpc.RpcObject;
import transport.DataStream;

public class VenueList extends RpcObject {

    public ArrayList<Venue> venues = new ArrayList<>();


    public static VenueList read(DataStream stream, int classId, boolean isBare) {
        if (classId == 63791350) {
            VenueList object = new VenueList();
            object.readFrom(stream, isBare);
            return object;
        } else {
            if (isBare) throw new AssertionError();
            return null;
        }
    }
    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeInt(venues.size());
        for (Venue value : venues) {
            value.writeTo(stream);
        }
    }

    @Override
    public int getClassId() {
        return 63791350;
    }

    @Override
    public void readFrom(DataStream stream, boolean isBare) {
        int count;
        // The count comes first; each entry then reads its own class id before its fields,
        // matching the per-venue class id that writeTo emits.
        count = stream.readInt(isBare);
        for (int i = 0; i < count; i++) {
            // A non-bare entry with a mismatched id adds null to the list rather than stopping the
            // loop.
            venues.add(Venue.read(stream, stream.readInt(isBare), isBare));
        }
    }
}
