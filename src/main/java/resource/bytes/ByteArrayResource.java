/*
 * Wraps a non-null byte array as a Glide Resource whose size is the array length. get returns the
 * same array and recycle does nothing.
 */
package resource.bytes;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.util.Preconditions;

public class ByteArrayResource implements Resource<byte[]> {
    private final byte[] data;

    public ByteArrayResource(byte[] data) {
        this.data = Preconditions.checkNotNull(data);
    }

    @Override
    public int getSize() {
        return data.length;
    }

    @Override
    public byte[] get() {
        return data;
    }

    @Override
    public void recycle() {

    }

    @Override
    public Class<byte[]> getResourceClass() {
        return byte[].class;
    }
}
