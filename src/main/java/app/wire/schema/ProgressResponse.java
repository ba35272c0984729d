/*
 * Request carrying a single progress int, written after its class id. The reply is parsed as a
 * CompositeResponse when its class id matches.
 */
package app.wire.schema;

import transport.DataStream;
import rpc.RpcObject;
import rpc.RpcRequest;

public class ProgressResponse extends RpcObject implements RpcRequest<CompositeResponse> {

    public int progress;

    @Override
    public void writeTo(DataStream stream) {

        stream.writeInt(getClassId());

        stream.writeInt(progress);

    }

    @Override
    public int getClassId() {

        return 1039024692;

    }

    @Override
    public CompositeResponse parseResponse(DataStream stream, int classId, boolean preserve) {

        CompositeResponse response;

        switch (classId) {

            case -797872860:

                response = new CompositeResponse();

                break;

            // A mismatched id throws AssertionError when preserve is set and returns null
            // otherwise, without reading the body.
            default:

                if (preserve) {

                    throw new AssertionError();

                }

                return null;

        }

        response.readFrom(stream, preserve);

        return response;

    }

}
