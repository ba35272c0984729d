/*
 * Wraps a stream and tracks a position that starts at a given offset and grows with every byte
 * read or skipped. mark saves that position along with the underlying mark, and reset restores
 * both, so the count stays in step with what the wrapped stream returns next.
 */
package app.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends FilterInputStream {

    /**
     * Current position, which starts at the constructor's offset rather than at zero.
     */
    private long count;
    /**
     * Position saved by the last mark and restored by reset.
     */
    private long markCount;

    public CountingInputStream(final InputStream in) {
        this(in, 0L);
    }

    public CountingInputStream(final InputStream in, long offset) {
        super(in);
        count = offset;
    }

    /**
     * Returns the current position: the start offset plus the bytes read or skipped.
     *
     * @return The current position
     */
    public long getCount() {
        return count;
    }

    public synchronized void mark(final int readLimit) {
        markCount = count;
        super.mark(readLimit);
    }

    public int read() throws IOException {
        final int result = super.read();
        // A result of -1 means end of stream, so only a byte actually returned advances the count.
        if (result >= 0) {
            count++;
        }
        return result;
    }

    public final int read(final byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(final byte[] b, final int off, final int len) throws IOException {
        final long offset = count;
        final int lengthRead = super.read(b, off, len);
        // Neither end of stream (-1) nor a zero-length read moves the position; for example, a
        // count of 10 followed by a 4-byte read gives 14.
        if (lengthRead > 0) {
            count = offset + lengthRead;
        }
        return lengthRead;
    }

    public synchronized void reset() throws IOException {
        // The underlying reset runs first, so if it throws, the count keeps its value.
        super.reset();
        count = markCount;
    }

    public long skip(final long n) throws IOException {
        final long offset = count;
        final long result = super.skip(n);
        count = offset + result;
        return result;
    }
}
