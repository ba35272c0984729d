package net.tl;

import transport.DataStream;

/**
 * A photo. The ratio and upload progress are local and not written.
 */
public class FileLocation extends TlObject {

    public static final int CLASS_ID = 0x90f76823;

    public float ratio;
    public float progress;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        userId = stream.readLong(exception);
        size = stream.readLong(exception);
        thumbnail = readBytes(stream, exception);
        caption = stream.readString(exception);
        text = stream.readString(exception);
        mimeType = stream.readString(exception);
        url = stream.readString(exception);
        rating = (float) stream.readDouble(exception);
        ttl = stream.readInt(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeLong(userId);
        stream.writeLong(size);
        writeBytes(stream, thumbnail);
        stream.writeString(caption);
        stream.writeString(text);
        stream.writeString(mimeType);
        stream.writeString(url);
        stream.writeDouble(rating);
        stream.writeInt(ttl);
    }
}
