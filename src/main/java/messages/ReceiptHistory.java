/*
 * Request with a single long maxId after its class id; Envelope.create decides how the reply is
 * read.
 */
package messages;

import transport.DataStream;
import rpc.RpcObject;
import rpc.RpcRequest;
import wire2.Envelope;

public class ReceiptHistory extends RpcObject implements RpcRequest<Envelope> {



    public long maxId;

    @Override
    public void writeTo(DataStream output) {
        output.writeInt(getClassId());
        output.writeLong(maxId);
    }

    @Override
    public int getClassId() {
        return 59257802;
    }

    @Override
    public String toString() {
        // The text shows only maxId, since that is the only field.
        return "ReceiptHistory{, maxId=" + maxId + "}";
    }

    @Override
    public Envelope parseResponse(DataStream input, int constructorId, boolean p) {
        return Envelope.create(input, constructorId, p);
    }
}
