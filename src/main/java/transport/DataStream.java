package transport;

/**
 * The one serialization stream of the schema classes: ints and longs little-endian, booleans as
 * their constructor ids, byte arrays and strings as an int length and the bytes (strings UTF-8).
 * Each read takes "exception": when true, a read past the end or a bad value throws; when false
 * it gives 0, false or null.
 */
public abstract class DataStream {

    private static final int BOOL_TRUE = 0x997275b5;
    private static final int BOOL_FALSE = 0xbc799737;

    public abstract void writeInt(int x);

    public abstract void writeLong(long x);

    public abstract void writeByte(byte b);

    public abstract void writeBytes(byte[] b, int offset, int count);

    public abstract int readInt32(boolean exception);

    public abstract long readInt64(boolean exception);

    public abstract byte readByte(boolean exception);

    public abstract void readBytes(byte[] b, boolean exception);

    public abstract int length();

    public void writeBytes(byte[] b) {
        writeBytes(b, 0, b.length);
    }

    public void writeByte(int b) {
        writeByte((byte) b);
    }

    public void writeBool(boolean value) {
        writeInt(value ? BOOL_TRUE : BOOL_FALSE);
    }

    public void writeBoolean(boolean value) {
        writeBool(value);
    }

    public void writeDouble(double d) {
        writeLong(Double.doubleToRawLongBits(d));
    }

    public void writeByteArray(byte[] b) {
        if (b == null) {
            b = new byte[0];
        }
        writeInt(b.length);
        writeBytes(b);
    }

    public void writeString(String s) {
        writeByteArray(s == null ? null : s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Writes the content of another buffer, from its start to its limit, as a byte array.
     */
    public void writeBuffer(BufferStream b) {
        writeByteArray(b == null ? null : b.toByteArray());
    }

    public int readInt(boolean exception) {
        return readInt32(exception);
    }

    public long readLong(boolean exception) {
        return readInt64(exception);
    }

    public boolean readBool(boolean exception) {
        int constructor = readInt32(exception);
        if (constructor == BOOL_TRUE) {
            return true;
        } else if (constructor != BOOL_FALSE && exception) {
            throw new RuntimeException("Not bool value " + Integer.toHexString(constructor));
        }
        return false;
    }

    public boolean readBoolean(boolean exception) {
        return readBool(exception);
    }

    public double readDouble(boolean exception) {
        return Double.longBitsToDouble(readInt64(exception));
    }

    public byte[] readByteArray(boolean exception) {
        int length = readInt32(exception);
        if (length < 0 || length > remaining()) {
            if (exception) {
                throw new RuntimeException("Bad byte array length " + length);
            }
            return null;
        }
        byte[] result = new byte[length];
        readBytes(result, exception);
        return result;
    }

    public byte[] readBytes(boolean exception) {
        return readByteArray(exception);
    }

    public String readString(boolean exception) {
        byte[] b = readByteArray(exception);
        return b == null ? null : new String(b, java.nio.charset.StandardCharsets.UTF_8);
    }

    public int remaining() {
        return Integer.MAX_VALUE;
    }

    // The forms some schema classes call.
    public void g(String s) {
        writeString(s);
    }

    public void j(boolean value) {
        writeBool(value);
    }

    public int e(boolean exception) {
        return readInt(exception);
    }

    public long h(boolean exception) {
        return readLong(exception);
    }

    public String a(boolean exception) {
        return readString(exception);
    }
}
