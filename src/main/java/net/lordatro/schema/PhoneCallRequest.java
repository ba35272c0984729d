package net.lordatro.schema;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class PhoneCallRequest extends RpcObject implements RpcRequest<SystemServices> {
    public long callId;
    /** Whether a new link replaces the current one; the request body carries only callId. */
    public boolean enabled;

    @Override
    public void writeTo(DataStream dataStream) {
        // Sends only the constructor id and the call id.
        dataStream.writeInt(getClassId());
        dataStream.writeLong(this.callId);
    }

    @Override
    public int getClassId() {
        return 1361053409;
    }

    @Override
    public SystemServices parseResponse(DataStream dataStream, int constructor, boolean exception) {
        // The response must be a SystemServices; otherwise null is returned, or AssertionError is
        // thrown when exception is true.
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
