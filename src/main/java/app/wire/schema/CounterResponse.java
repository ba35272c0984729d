/*
 * Request message carrying a single count int, answered by an ItemWrapper. writeTo emits the class
 * id and then count, and parseResponse builds an ItemWrapper only when the reply's class id
 * matches ItemWrapper's.
 */
package app.wire.schema;

import transport.DataStream;
import rpc.RpcRequest;
import rpc.RpcObject;

public class CounterResponse extends RpcObject implements RpcRequest<ItemWrapper> {

    public int count;

    @Override
    public void writeTo(DataStream stream) {

        stream.writeInt(getClassId());

        stream.writeInt(count);

    }

    @Override
    public int getClassId() {

        return -2025929630;

    }

    @Override
    public ItemWrapper parseResponse(DataStream stream, int classId, boolean preserve) {

        ItemWrapper response;

        switch (classId) {

            case -1267073280:

                response = new ItemWrapper();

                break;

            // Other ids throw AssertionError when preserve is set and yield null otherwise.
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
