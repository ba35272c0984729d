package app.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class LimitedInputStreamTest {

    private static ByteArrayInputStream source(int size, int skip) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) i;
        }
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        in.skip(skip);
        return in;
    }

    @Test
    public void readsOnlyTheSliceAndCountsAbsolutePositions() throws IOException {
        LimitedInputStream in = new LimitedInputStream(source(20, 5), 5, 4);
        byte[] buffer = new byte[10];
        assertEquals(4, in.read(buffer, 0, 10));
        assertArrayEquals(new byte[] {5, 6, 7, 8}, java.util.Arrays.copyOf(buffer, 4));
        assertEquals(9, in.getCount());
        assertEquals(0, in.remaining());
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(buffer, 0, 10));
    }

    @Test
    public void skipStopsAtTheLimit() throws IOException {
        LimitedInputStream in = new LimitedInputStream(source(20, 0), 0, 6);
        assertEquals(6, in.skip(100));
        assertEquals(-1, in.read());
    }
}
