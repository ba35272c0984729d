package messages;

import net.tl.TlObject;
import net.tl.WebPage;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

/**
 * Asks for the preview of a link.
 */
public class UrlRequest extends RpcObject implements RpcRequest<WebPage> {

    public static final int CLASS_ID = 0xad43a76b;

    public String url;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        url = stream.readString(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeString(url);
    }

    @Override
    public WebPage parseResponse(DataStream stream, int constructor, boolean exception) {
        return (WebPage) TlObject.readObject(stream, constructor, exception);
    }
}
