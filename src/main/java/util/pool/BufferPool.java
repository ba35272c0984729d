/*
 * Process-wide singleton for BufferStream objects. allocate builds a new buffer of the requested
 * length on every call, and release recycles the given buffer. The class itself keeps no buffers.
 */
package util.pool;

import transport.BufferStream;

public class BufferPool {
    private final static Object lock = new Object();
    private static volatile BufferPool instance;

    private BufferPool() {
    }

    /**
     * Double-checked locking: the volatile field publishes the finished instance, and the recheck
     * inside the lock stops two threads from each creating one.
     */
    public static BufferPool getInstance() {
        BufferPool inst = instance;
        if (inst == null) {
            synchronized (BufferPool.class) {
                inst = instance;
                if (inst == null) {
                    inst = new BufferPool();
                    instance = inst;
                }
            }
        }
        return inst;
    }

    public BufferStream allocate(final int len) {
        try {
            return new BufferStream(len);
        } catch (Exception ex) {
            // Any exception from construction is rethrown unchecked, so callers need no catch
            // clause.
            throw new RuntimeException(ex);
        }
    }

    public void release(BufferStream buffer) {
        buffer.recycle();
    }
}
