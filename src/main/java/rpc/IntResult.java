/*
 * Wraps one int as an RPC object. writeTo emits the class id and then the value, but readFrom
 * reads only the value.
 */
package rpc;

import transport.DataStream;

public class IntResult extends RpcObject {

    public int value;

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeInt(value);
    }

    @Override
    public int getClassId() {
        return -0x9797359;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        value = stream.readInt(exception);
    }

}
