/*
 * Request carrying a single long, whose reply is read as a RecordBundle. A reply tag other than
 * RecordBundle.TAG gives an AssertionError when exact is true and null otherwise.
 */
package protocol;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class StoredId extends RpcObject implements RpcRequest<RecordBundle> {
    @Override
    public int getClassId() {
        return -263966826;
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeLong(value);
    }

    @Override
    public RecordBundle parseResponse(DataStream stream, int tag, boolean exact) {
        // This local variable shadows the long field of the same name within the method.
        RecordBundle value;

        switch (tag) {
            case RecordBundle.TAG:
                value = new RecordBundle();
                break;
            default:
                if (exact) throw new AssertionError();
                return null;
        }

        value.readFrom(stream, exact);
        return value;
    }

    public long value;
}
