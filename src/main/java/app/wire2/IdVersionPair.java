/*
 * Request that writes its class id, then id as a long and version as an int. Its response is
 * decoded by passing the already-read constructor id to Update2.createUpdate.
 */
package app.wire2;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class IdVersionPair extends RpcObject implements RpcRequest<Update2> {
    public long id;
    public int version;

    @Override
    public void writeTo( DataStream stream ) {
        stream.writeInt( getClassId() );
        stream.writeLong( id );
        stream.writeInt( version );
    }

    @Override
    public int getClassId() {
        return 1087253881;
    }

    @Override
    public Update2 parseResponse( DataStream stream, int id, boolean exception ) {
        return Update2.createUpdate( stream, id, exception );
    }
}
