/*
 * A venue record with title, address, provider and coordinates, written as its class id followed
 * by the fields, and rebuilt by read and readFrom in the same order.
 */
package app.net.venues;

import rpc.RpcObject;
import transport.DataStream;

public class Venue extends RpcObject {

    public String title, address, provider;
    public double latitude, longitude;

    /**
     * Builds a Venue only when classId matches this type's id; on a mismatch a bare read throws
     * AssertionError and a non-bare read returns null.
     */
    public static Venue read(DataStream stream, int classId, boolean isBare) {
        if (classId == 1846044536) {
            Venue object = new Venue();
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
        stream.writeString(title);
        stream.writeString(address);
        stream.writeString(provider);
        stream.writeDouble(latitude);
        stream.writeDouble(longitude);
    }

    @Override
    public int getClassId() {
        return 1846044536;
    }

    @Override
    public void readFrom(DataStream stream, boolean isBare) {
        title = stream.readString(isBare);
        address = stream.readString(isBare);
        provider = stream.readString(isBare);
        latitude = stream.readDouble(isBare);
        longitude = stream.readDouble(isBare);
    }

}
