package net.tl;

import transport.DataStream;

/**
 * A link preview: page address and texts, and its image (address, id, size, small preview).
 */
public class WebPage extends TlObject {

    public static final int CLASS_ID = 0x55a97481;

    public String displayUrl;
    public String siteName;
    public String pageTitle;
    public String title2;
    public String description;
    public String imageSource;
    public long imageId;
    public int imageWidth;
    public int imageHeight;
    public int width;
    public int height;
    public byte[] preview;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        url = stream.readString(exception);
        displayUrl = stream.readString(exception);
        siteName = stream.readString(exception);
        pageTitle = stream.readString(exception);
        title2 = stream.readString(exception);
        description = stream.readString(exception);
        imageSource = stream.readString(exception);
        imageId = stream.readLong(exception);
        imageWidth = stream.readInt(exception);
        imageHeight = stream.readInt(exception);
        width = stream.readInt(exception);
        height = stream.readInt(exception);
        preview = readBytes(stream, exception);
        thumbnail = readBytes(stream, exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeString(url);
        stream.writeString(displayUrl);
        stream.writeString(siteName);
        stream.writeString(pageTitle);
        stream.writeString(title2);
        stream.writeString(description);
        stream.writeString(imageSource);
        stream.writeLong(imageId);
        stream.writeInt(imageWidth);
        stream.writeInt(imageHeight);
        stream.writeInt(width);
        stream.writeInt(height);
        writeBytes(stream, preview);
        writeBytes(stream, thumbnail);
    }
}
