/*
 * Response for the app-update RPC carrying the single flag canNotSkip, written as its class id
 * followed by the boolean.
 */
package app.protocol2;

import rpc.RpcObject;
import transport.DataStream;

public class AppUpdate extends RpcObject {

    public boolean canNotSkip;

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeBool(canNotSkip);
    }

    @Override
    public int getClassId() {
        return -481587828;
    }

    @Override
    public String toString() {
        return "AppUpdate{" +
                "canNotSkip=" + canNotSkip +
                '}';
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        canNotSkip = stream.readBool(exception);
    }
}
