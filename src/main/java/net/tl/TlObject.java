package net.tl;

import java.util.ArrayList;

import app.storage2.DataEntry;
import app.storage2.KeyedDataEntry;
import rpc.RpcObject;
import transport.DataStream;

/**
 * Base of the message media kinds. The fields are shared; each kind writes its constructor id and
 * the subset it carries, and readFrom (id already consumed) reads that subset back.
 */
public abstract class TlObject extends RpcObject {

    public long userId;
    public long size;
    public int position;
    public int duration;
    public int ttl;
    public float rating;
    public byte[] thumbnail;
    public byte[] extra;
    public byte[] data;
    public String title;
    public String text;
    public String caption;
    public String mimeType;
    public String url;
    public String fileName;
    public String path;
    public String label;
    public ArrayList<app.serial.TlObject> attachments = new ArrayList<>();

    /**
     * Builds the media kind named by constructor and reads its fields. An unknown id throws when
     * exception is set, otherwise gives null without reading.
     */
    public static TlObject readObject(DataStream stream, int constructor, boolean exception) {
        TlObject result;
        switch (constructor) {
            case EmptyObject.CLASS_ID:
                result = new EmptyObject();
                break;
            case FileLocation.CLASS_ID:
                result = new FileLocation();
                break;
            case FileInfo.CLASS_ID:
                result = new FileInfo();
                break;
            case MessageMedia.CLASS_ID:
                result = new MessageMedia();
                break;
            case ListPayload.CLASS_ID:
                result = new ListPayload();
                break;
            case GeoPoint.CLASS_ID:
                result = new GeoPoint();
                break;
            case ByteBlob.CLASS_ID:
                result = new ByteBlob();
                break;
            case VenueLocation.CLASS_ID:
                result = new VenueLocation();
                break;
            case WebPage.CLASS_ID:
                result = new WebPage();
                break;
            case 796445764:
                result = new DataEntry();
                break;
            case 97629749:
                result = new KeyedDataEntry();
                break;
            default:
                if (exception) {
                    throw new RuntimeException("Can't parse media " + Integer.toHexString(constructor));
                }
                return null;
        }
        result.readFrom(stream, exception);
        return result;
    }

    static void writeBytes(DataStream stream, byte[] bytes) {
        stream.writeByteArray(bytes == null ? new byte[0] : bytes);
    }

    static byte[] readBytes(DataStream stream, boolean exception) {
        byte[] bytes = stream.readByteArray(exception);
        return bytes == null || bytes.length == 0 ? null : bytes;
    }
}
