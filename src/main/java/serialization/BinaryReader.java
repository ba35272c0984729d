package serialization;

import transport.BufferStream;

/**
 * An in-memory stream: written with the DataStream calls and read back with toByteArray, or made
 * from bytes and read. Not strict (setStrict(false)): reads past the end give 0 or null even
 * where the caller asks for an exception.
 */
public class BinaryReader extends BufferStream {

    private boolean strict = true;

    public BinaryReader() {
        super(false);
    }

    public BinaryReader(byte[] data) {
        super(data);
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public void setSigned(boolean strict) {
        setStrict(strict);
    }

    public void setLittleEndian(boolean littleEndian) {
    }

    @Override
    public int readInt32(boolean exception) {
        return super.readInt32(exception && strict);
    }

    @Override
    public long readInt64(boolean exception) {
        return super.readInt64(exception && strict);
    }

    @Override
    public byte readByte(boolean exception) {
        return super.readByte(exception && strict);
    }

    @Override
    public void readBytes(byte[] b, boolean exception) {
        super.readBytes(b, exception && strict);
    }

    /**
     * Reads the constructor id that precedes a serialized object.
     */
    public int readHeader(boolean exception) {
        return readInt32(exception);
    }

    public int readFlags(boolean exception) {
        return readInt32(exception);
    }

    public void append(byte[] data) {
        writeBytes(data);
    }

    public void appendRange(byte[] data, int offset, int count) {
        writeBytes(data, offset, count);
    }

    public byte[] toBytes() {
        return toByteArray();
    }

    public void release() {
        cleanup();
    }

    public void close() {
        cleanup();
    }
}
