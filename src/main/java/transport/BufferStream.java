package transport;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A DataStream on a little-endian ByteBuffer that grows as it is written. new BufferStream(true)
 * only counts the bytes written (toBytes measures requests with it). Buffers handed over by the
 * transport as a long handle are resolved by wrap.
 */
public class BufferStream extends DataStream {

    private static final Map<Long, ByteBuffer> handles = new ConcurrentHashMap<>();
    private static final AtomicLong lastHandle = new AtomicLong();

    public ByteBuffer buffer;
    public boolean reused;
    private boolean justCalc;
    private int len;
    private boolean writing;

    public BufferStream(int size) {
        buffer = ByteBuffer.allocate(Math.max(size, 0)).order(ByteOrder.LITTLE_ENDIAN);
        writing = true;
    }

    public BufferStream(boolean calculate) {
        justCalc = calculate;
        writing = true;
        if (!calculate) {
            buffer = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        }
    }

    public BufferStream(byte[] data) {
        buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    public BufferStream(ByteBuffer data) {
        buffer = data.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Registers the content of a buffer under a new handle, for wrap to find once.
     */
    public static long register(ByteBuffer data) {
        long handle = lastHandle.incrementAndGet();
        handles.put(handle, data);
        return handle;
    }

    public static BufferStream wrap(long handle) {
        ByteBuffer data = handles.remove(handle);
        if (data == null) {
            throw new IllegalArgumentException("Unknown buffer " + handle);
        }
        return new BufferStream(data);
    }

    private void ensure(int count) {
        if (justCalc) {
            len += count;
            return;
        }
        if (buffer.remaining() < count) {
            ByteBuffer grown = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + count))
                    .order(ByteOrder.LITTLE_ENDIAN);
            buffer.flip();
            grown.put(buffer);
            buffer = grown;
        }
    }

    private boolean check(int count, boolean exception) {
        if (buffer.remaining() >= count) {
            return true;
        }
        if (exception) {
            throw new RuntimeException("Read past the end: " + count + " bytes wanted, " + buffer.remaining() + " left");
        }
        return false;
    }

    @Override
    public void writeInt(int x) {
        ensure(4);
        if (!justCalc) {
            buffer.putInt(x);
        }
    }

    @Override
    public void writeLong(long x) {
        ensure(8);
        if (!justCalc) {
            buffer.putLong(x);
        }
    }

    @Override
    public void writeByte(byte b) {
        ensure(1);
        if (!justCalc) {
            buffer.put(b);
        }
    }

    @Override
    public void writeBytes(byte[] b, int offset, int count) {
        ensure(count);
        if (!justCalc) {
            buffer.put(b, offset, count);
        }
    }

    @Override
    public int readInt32(boolean exception) {
        return check(4, exception) ? buffer.getInt() : 0;
    }

    @Override
    public long readInt64(boolean exception) {
        return check(8, exception) ? buffer.getLong() : 0;
    }

    @Override
    public byte readByte(boolean exception) {
        return check(1, exception) ? buffer.get() : 0;
    }

    @Override
    public void readBytes(byte[] b, boolean exception) {
        if (check(b.length, exception)) {
            buffer.get(b);
        }
    }

    public byte[] readData(int count, boolean exception) {
        byte[] result = new byte[count];
        readBytes(result, exception);
        return result;
    }

    @Override
    public int length() {
        return justCalc ? len : buffer.position();
    }

    @Override
    public int remaining() {
        return justCalc ? 0 : buffer.remaining();
    }

    public int position() {
        return buffer.position();
    }

    public void setPosition(int position) {
        buffer.position(position);
    }

    public void rewind() {
        if (justCalc) {
            len = 0;
        } else {
            buffer.rewind();
        }
    }

    /**
     * The bytes written so far, or for a buffer being read, all of it.
     */
    public byte[] toByteArray() {
        int end = writing ? buffer.position() : buffer.limit();
        byte[] result = new byte[end];
        for (int i = 0; i < end; i++) {
            result[i] = buffer.get(i);
        }
        return result;
    }

    public void cleanup() {
    }

    public void recycle() {
        cleanup();
    }
}
