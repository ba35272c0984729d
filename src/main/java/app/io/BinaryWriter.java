package app.io;

import transport.BufferStream;

/**
 * A growable little-endian buffer for serializing objects into a byte array, e.g. for a Bundle
 * or Intent extra. Call release when done with it.
 */
public class BinaryWriter extends BufferStream {

    public BinaryWriter() {
        super(256);
    }

    public void release() {
        cleanup();
    }
}
