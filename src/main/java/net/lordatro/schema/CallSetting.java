/*
 * Request that sends its constructor id, callId and enabled, with enabled sent through writeBool
 * rather than as a flags bit. parseResponse builds a CallSettingResult and lets its readFrom
 * consume the rest of the reply, passing the exception flag on.
 */
package net.lordatro.schema;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;
import settings.CallSettingResult;

public class CallSetting extends RpcObject implements RpcRequest<CallSettingResult> {
    public long callId;
    public boolean enabled;

    @Override
    public void writeTo(DataStream dataStream) {
        dataStream.writeInt(getClassId());
        dataStream.writeLong(this.callId);
        // enabled is written whether it is true or false.
        dataStream.writeBool(this.enabled);
    }

    @Override
    public int getClassId() {
        return -880077419;
    }

    @Override
    public CallSettingResult parseResponse(DataStream dataStream, int constructor, boolean exception) {
        // Only a CallSettingResult is accepted; any other id yields null, or AssertionError when exception
        // is true.
        if (constructor == -401975781) {
            CallSettingResult callSettingResult = new CallSettingResult();
            callSettingResult.readFrom(dataStream, exception);
            return callSettingResult;
        } else if (!exception) {
            return null;
        } else {
            throw new AssertionError();
        }
    }
}
