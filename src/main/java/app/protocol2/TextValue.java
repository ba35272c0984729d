/*
 * Request that sends one text string and decodes the reply through Message.create using the
 * reply's class id.
 */
package app.protocol2;

import rpc.RpcObject;
import rpc.RpcRequest;
import app.wire2.Message;
import transport.DataStream;

public class TextValue extends RpcObject implements RpcRequest<Message> {

    public String text;

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeString(text);
    }

    @Override
    public int getClassId() {
        return -436961068;
    }

    @Override
    public Message parseResponse(DataStream stream, int cl, boolean exception) {
        return Message.create(stream, cl, exception);
    }
}
