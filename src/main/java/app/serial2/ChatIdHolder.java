/*
 * Request that writes its class id followed by one int value and reads the reply through
 * Envelope.create with the received tag and strict flag.
 */
package app.serial2;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;
import wire2.Envelope;

public class ChatIdHolder extends RpcObject implements RpcRequest<Envelope> {

    public int value;

    @Override
    public void writeTo(DataStream out) {
        out.writeInt(getClassId());
        out.writeInt(value);
    }

    @Override
    public int getClassId() {
        return 804461929;
    }

    @Override
    public Envelope parseResponse(DataStream in, int tag, boolean strict) {
        return Envelope.create(in, tag, strict);
    }
}
