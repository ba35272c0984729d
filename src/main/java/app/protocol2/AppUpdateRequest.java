/*
 * Request that sends one text string and expects an AppUpdate in reply; parseResponse maps the
 * reply's class id to that type.
 */
package app.protocol2;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class AppUpdateRequest extends RpcObject implements RpcRequest<AppUpdate> {

    public String text;

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeString(text);
    }

    @Override
    public int getClassId() {
        return -785711811;
    }


    @Override
    public AppUpdate parseResponse(DataStream stream, int cl, boolean exception) {
        // Only AppUpdate's class id is accepted; any other id throws AssertionError when exception
        // is true and returns null otherwise.
        if (cl == -481587828) {
            AppUpdate r = new AppUpdate();
            r.readFrom(stream, exception);
            return r;
        }
        if (exception) throw new AssertionError();
        return null;
    }
}
