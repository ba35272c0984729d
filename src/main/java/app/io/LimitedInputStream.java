/*
 * Caps a counting stream at an absolute end position of offset plus length, so reads and skips
 * stop there even when the wrapped stream has more data.
 */
package app.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that reports the end of the stream once a fixed end position is reached.
 */
public class LimitedInputStream extends CountingInputStream {

    /**
     * Absolute end position, compared with getCount, which already includes the start offset.
     */
    private final long limit;

    public LimitedInputStream(
            final InputStream in, long offset, long length) throws IOException {
        super(in, offset);
        this.limit = offset + length;
    }

    public long remaining() {
        return limit - getCount();
    }

    /**
     * Returns -1 upon reading the entire stream.
     */
    @Override
    public int read() throws IOException {
        if (getCount() == limit) {
            return -1;
        }
        return super.read();
    }

    @Override
    public int read(final byte[] b, final int off, int len) throws IOException {
        // Shortens any request that would cross the limit; for example, count 90, limit 100 and
        // len 32 becomes a 10-byte read, and once nothing remains the call reports end of stream.
        if (getCount() + len > limit) {
            len = (int) (limit - getCount());
            if (len == 0) {
                return -1;
            }
        }
        return super.read(b, off, len);
    }

    @Override
    public long skip(final long n) throws IOException {
        long max = n;
        // Skips at most up to the limit, so the position never goes past it.
        if (getCount() + n > limit) {
            max = limit - getCount();
        }
        return super.skip(max);
    }
}
