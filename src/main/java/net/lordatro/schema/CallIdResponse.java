/*
 * Request that carries only its constructor id and callId. Its reply must use the same id that
 * CallListResponse returns from getClassId, and CallListResponse.readFrom then fills header,
 * calls, cursor and entries from the stream.
 */
package net.lordatro.schema;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class CallIdResponse extends RpcObject implements RpcRequest<CallListResponse> {
    public long callId;

    @Override
    public void writeTo(DataStream dataStream) {
        dataStream.writeInt(getClassId());
        dataStream.writeLong(this.callId);
    }

    @Override
    public int getClassId() {
        // This id marks the request itself, while parseResponse checks a different id for the
        // reply.
        return -870890188;
    }

    @Override
    public CallListResponse parseResponse(DataStream dataStream, int constructor, boolean exception) {
        // Only a CallListResponse is accepted; any other id yields null, or AssertionError when exception
        // is true.
        if (constructor == -762851971) {
            CallListResponse callListResponse = new CallListResponse();
            callListResponse.readFrom(dataStream, exception);
            return callListResponse;
        } else if (!exception) {
            return null;
        } else {
            throw new AssertionError();
        }
    }
}
