package app.protocol;

import app.serialization.SerializedObject;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;
import wire2.Envelope;

/**
 * Puts the sticker set named by payload (DateObject: its id) back at the top of the installed list.
 */
public class ResultFactory extends RpcObject implements RpcRequest<Envelope> {

    public static final int CLASS_ID = 0x269e0d37;

    public SerializedObject payload;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        payload = SerializedObject.read(stream, stream.readInt(exception), exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        payload.writeTo(stream);
    }

    @Override
    public Envelope parseResponse(DataStream stream, int constructor, boolean exception) {
        return Envelope.create(stream, constructor, exception);
    }
}
