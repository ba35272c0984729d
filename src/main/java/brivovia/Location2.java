/*
 * Request carrying a latitude, a longitude and a label, written after its class id, whose reply is
 * accepted only with Group's class id and is then filled by Group.readFrom.
 */
package brivovia;

import rpc.RpcRequest;
import rpc.RpcObject;
import transport.DataStream;

public class Location2 extends RpcObject implements RpcRequest<Group> {
    public double latitude;
    public double longitude;

    public String label;

    @Override
    public void writeTo(DataStream out) {
        out.writeInt(getClassId());
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeString(label);
    }

    @Override
    public int getClassId() {
        return -584917726;
    }

    @Override
    public Group parseResponse(DataStream in, int classId, boolean strict) {
        Group g;
        switch (classId) {
            // An unknown reply id yields null, or an AssertionError in strict mode; when null is
            // returned, none of the reply body has been read.
            default:
                if (strict)
                    throw new AssertionError();
                return null;
            case -997502237:
                g = new Group();
                break;
        }
        g.readFrom(in, strict);
        return g;
    }

}
