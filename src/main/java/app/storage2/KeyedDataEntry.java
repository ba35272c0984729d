/*
 * Serialises a keyed storage entry: the class id, then the extra bytes, userId, position, three
 * strings and ttl. readFrom reads the same fields in the same order, starting after the id.
 */
package app.storage2;

import transport.DataStream;

public class KeyedDataEntry extends StorageEntry {

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        byte[] _extra;
        // A null extra is written as an empty array, so the reader always finds a byte array in
        // first place.
        if (this.extra == null) {
            _extra = new byte[0];
        } else {
            _extra = this.extra;
        }
        stream.writeByteArray(_extra);
        stream.writeLong(userId);
        stream.writeInt(position);
        stream.writeString(caption);
        stream.writeString(mimeType);
        stream.writeString(url);
        stream.writeInt(ttl);
    }

    @Override
    public int getClassId() {
        return 97629749;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        extra = stream.readByteArray(exception);
        userId = stream.readLong(exception);
        position = stream.readInt(exception);
        caption = stream.readString(exception);
        mimeType = stream.readString(exception);
        url = stream.readString(exception);
        ttl = stream.readInt(exception);
    }
}
