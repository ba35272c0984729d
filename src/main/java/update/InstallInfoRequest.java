package update;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

/**
 * Update check: sends the package that installed the app; the reply says whether an update is due.
 */
public class InstallInfoRequest extends RpcObject implements RpcRequest<AppUpdate> {

    public static final int CLASS_ID = 0x1298616d;

    public String installerPackage;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        installerPackage = stream.readString(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeString(installerPackage);
    }

    @Override
    public AppUpdate parseResponse(DataStream stream, int constructor, boolean exception) {
        return AppUpdate.read(stream, constructor, exception);
    }
}
