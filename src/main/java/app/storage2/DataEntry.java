/*
 * Serialises a storage entry to a DataStream: the class id comes first, then userId, position,
 * thumbnail bytes, five strings and ttl. readFrom starts at userId, so the id must already be read
 * from the stream before it is called. Both methods must keep the same field order.
 */
package app.storage2;

import transport.DataStream;

public class DataEntry extends StorageEntry {

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeLong(userId);
        stream.writeInt(position);
        byte[] thumb;
        // A null thumbnail is written as an empty array, so the field is always present in the
        // stream.
        if (this.thumbnail == null) {
            thumb = new byte[0];
        } else {
            thumb = this.thumbnail;
        }
        stream.writeByteArray(thumb);
        stream.writeString(title);
        stream.writeString(text);
        stream.writeString(caption);
        stream.writeString(mimeType);
        stream.writeString(url);
        stream.writeInt(ttl);
    }

    @Override
    public int getClassId() {
        return 796445764;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        userId = stream.readLong(exception);
        position = stream.readInt(exception);
        thumbnail = stream.readByteArray(exception);
        title = stream.readString(exception);
        text = stream.readString(exception);
        caption = stream.readString(exception);
        mimeType = stream.readString(exception);
        url = stream.readString(exception);
        ttl = stream.readInt(exception);
    }
}
