/*
 * Base type for RPC payloads: subclasses supply a class id and override readFrom and writeTo,
 * whose defaults post a task that throws naming the class. toBytes measures serialized size.
 */
package rpc;

import transport.BufferStream;
import transport.DataStream;
import app.util.Utils;

public abstract class RpcObject {

    public abstract int getClassId();

    private static final ThreadLocal<BufferStream> bufferCache = new ThreadLocal<BufferStream>() {
        @Override
        protected BufferStream initialValue() {
            return new BufferStream(true);
        }
    };

    public void readFrom(DataStream stream, boolean exception) {
        Utils.post(this::throwUnimplementedRead);
    }

    private void throwUnimplementedRead() {
        throw new RuntimeException("Unimplemented on " + getClass());
    }

    public void writeTo(DataStream stream) {
        Utils.post(this::throwUnimplementedWrite);
    }

    private void throwUnimplementedWrite() {
        throw new RuntimeException("Unimplemented on " + getClass());
    }

    /**
     * Rewinds this thread's reused buffer before writing, so the returned length covers this
     * object alone; NetworkManager uses it to size the real send buffer.
     */
    public int toBytes() {
        bufferCache.get().rewind();
        writeTo(bufferCache.get());
        return bufferCache.get().length();
    }

    public void onSent() {

    }

}
