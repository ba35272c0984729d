/*
 * A request carrying a text and a latitude and longitude, written as its class id followed by
 * those fields; its reply is read as a VenueList.
 */
package app.net.venues;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class LocationText extends RpcObject implements RpcRequest<VenueList>  {

    public String text;
    public double latitude, longitude;

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        // Field order on the wire is text, then latitude, then longitude, and must stay that way.
        stream.writeString(text);
        stream.writeDouble(latitude);
        stream.writeDouble(longitude);
    }

    @Override
    public int getClassId() {
        return 406365926;
    }

    @Override
    public VenueList parseResponse(DataStream stream, int classId, boolean isBare) {
        return VenueList.read(stream, classId, isBare);
    }
}
