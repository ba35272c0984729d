package net.tl;

import transport.DataStream;

/**
 * A video: position is its length in seconds.
 */
public class FileInfo extends TlObject {

    public static final int CLASS_ID = 0xf0e56b5c;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        userId = stream.readLong(exception);
        size = stream.readLong(exception);
        position = stream.readInt(exception);
        thumbnail = readBytes(stream, exception);
        caption = stream.readString(exception);
        text = stream.readString(exception);
        mimeType = stream.readString(exception);
        url = stream.readString(exception);
        ttl = stream.readInt(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeLong(userId);
        stream.writeLong(size);
        stream.writeInt(position);
        writeBytes(stream, thumbnail);
        stream.writeString(caption);
        stream.writeString(text);
        stream.writeString(mimeType);
        stream.writeString(url);
        stream.writeInt(ttl);
    }
}
