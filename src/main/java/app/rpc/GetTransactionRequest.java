package app.rpc;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

/**
 * Asks for one payment by its id.
 */
public class GetTransactionRequest extends RpcObject implements RpcRequest<Transaction> {

    public static final int CLASS_ID = 0x32626308;

    public long transactionId;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        transactionId = stream.readLong(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeLong(transactionId);
    }

    @Override
    public Transaction parseResponse(DataStream stream, int constructor, boolean exception) {
        return Transaction.read(stream, constructor, exception);
    }
}
