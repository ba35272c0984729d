/*
 * Request with no body: writeTo emits only the class id. parseResponse builds a Stats only when
 * the response constructor id equals the single id it accepts.
 */
package app.wire2;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class ReadableOptional extends RpcObject implements RpcRequest<Stats> {
    @Override
    public void writeTo( DataStream stream ) {
        stream.writeInt( getClassId() );
    }

    @Override
    public int getClassId() {
        return 187763177;
    }

    @Override
    public Stats parseResponse( DataStream stream, int id, boolean exception ) {
        // Any other constructor id yields null, or throws AssertionError when exception is set.
        if ( id == -15669142 ) {
            // The id has already been consumed, so Stats.readFrom starts at the body.
            Stats res = new Stats();
            res.readFrom( stream, exception );
            return res;
        } else {
            if ( exception ) {
                throw new AssertionError();
            }
            return null;
        }
    }
}
