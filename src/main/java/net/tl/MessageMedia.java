package net.tl;

import transport.DataStream;

/**
 * A document: a file, a sticker or a GIF, told apart by the attachments (each behind its own
 * constructor id, app.serial kinds).
 */
public class MessageMedia extends DocumentMedia {

    public static final int CLASS_ID = 0x476cbe32;

    public long id;

    public static MessageMedia read(DataStream stream, int constructor, boolean exception) {
        if (constructor != CLASS_ID) {
            if (exception) {
                throw new RuntimeException("Can't parse document " + Integer.toHexString(constructor));
            }
            return null;
        }
        MessageMedia media = new MessageMedia();
        media.readFrom(stream, exception);
        return media;
    }

    public long getId() {
        return id;
    }

    public long getDocumentId() {
        return id;
    }

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        id = stream.readLong(exception);
        ttl = stream.readInt(exception);
        size = stream.readLong(exception);
        title = stream.readString(exception);
        fileName = stream.readString(exception);
        mimeType = stream.readString(exception);
        url = stream.readString(exception);
        thumbnail = readBytes(stream, exception);
        extra = readBytes(stream, exception);
        int count = stream.readInt(exception);
        for (int i = 0; i < count; i++) {
            app.serial.TlObject attachment = app.serial.TlObject.readObject(stream, stream.readInt(exception), exception);
            if (attachment == null) {
                return;
            }
            attachments.add(attachment);
        }
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeLong(id);
        stream.writeInt(ttl);
        stream.writeLong(size);
        stream.writeString(title);
        stream.writeString(fileName);
        stream.writeString(mimeType);
        stream.writeString(url);
        writeBytes(stream, thumbnail);
        writeBytes(stream, extra);
        stream.writeInt(attachments.size());
        for (app.serial.TlObject attachment : attachments) {
            attachment.writeTo(stream);
        }
    }
}
