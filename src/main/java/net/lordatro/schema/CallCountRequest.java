package net.lordatro.schema;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class CallCountRequest extends RpcObject implements RpcRequest<StringArray> {
    public int flags;

    @Override
    public void writeTo(DataStream dataStream) {
        // Sends only the constructor id and flags.
        dataStream.writeInt(getClassId());
        dataStream.writeInt(this.flags);
    }

    @Override
    public int getClassId() {
        return -1366110651;
    }

    @Override
    public StringArray parseResponse(DataStream dataStream, int constructor, boolean exception) {
        // Only a StringArray is accepted; any other id yields null, or AssertionError when exception is
        // true.
        if (constructor == -87102074) {
            StringArray stringArray = new StringArray();
            stringArray.readFrom(dataStream, exception);
            return stringArray;
        } else if (!exception) {
            return null;
        } else {
            throw new AssertionError();
        }
    }
}
