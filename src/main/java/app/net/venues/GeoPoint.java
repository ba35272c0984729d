/*
 * A request carrying a latitude and longitude, written as its class id followed by the two doubles
 * in that order; the reply is parsed as a VenueList through VenueList.read.
 */
package app.net.venues;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class GeoPoint extends RpcObject implements RpcRequest<VenueList> {

    public double latitude;
    public double longitude;


    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeDouble(latitude);
        stream.writeDouble(longitude);
    }

    @Override
    public int getClassId() {
        return -10684742;
    }

    @Override
    public VenueList parseResponse(DataStream stream, int classId, boolean isBare) {
        return VenueList.read(stream, classId, isBare);
    }
}
