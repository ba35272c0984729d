/*
 * Request that writes its constructor id, callId, the ids list, the types list, label and limit in
 * that fixed order. The reply is read as SystemServices.
 */
package net.lordatro.schema;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

import java.util.ArrayList;

public class CallIdListRequest extends RpcObject implements RpcRequest<SystemServices> {
    public int limit;
    public long callId;
    public String label;
    public ArrayList<Integer> ids = new ArrayList<>();
    public ArrayList<Integer> types = new ArrayList<>();

    @Override
    public void writeTo(DataStream dataStream) {
        dataStream.writeInt(getClassId());
        dataStream.writeLong(this.callId);
        // Each list goes out as its size and then each element as an int, so ids [5, 7] writes 2,
        // 5, 7, and an empty list writes just 0.
        int idCount = this.ids.size();
        dataStream.writeInt(idCount);
        for (int i = 0; i < idCount; i++) {
            // Elements must be non-null, since intValue is called on each one.
            dataStream.writeInt(this.ids.get(i).intValue());
        }
        int typeCount = this.types.size();
        dataStream.writeInt(typeCount);
        for (int i = 0; i < typeCount; i++) {
            dataStream.writeInt(this.types.get(i).intValue());
        }
        dataStream.writeString(this.label);
        // limit goes last even though it is declared first.
        dataStream.writeInt(this.limit);
    }

    @Override
    public int getClassId() {
        return 910077088;
    }

    @Override
    public SystemServices parseResponse(DataStream dataStream, int constructor, boolean exception) {
        // Only a SystemServices is accepted; any other id yields null, or AssertionError when exception is
        // true.
        if (constructor == 2040786515) {
            SystemServices systemServices = new SystemServices();
            systemServices.readFrom(dataStream, exception);
            return systemServices;
        } else if (!exception) {
            return null;
        } else {
            throw new AssertionError();
        }
    }
}
