/*
 * Request message carrying a status int and a list of IdListBase entries, answered by a
 * CompositeResponse. writeTo emits the class id, the status, the list size and then each entry,
 * and every entry writes its own class id first. parseResponse accepts only the CompositeResponse
 * class id.
 */
package app.wire.schema;

import transport.DataStream;
import java.util.ArrayList;
import rpc.RpcObject;
import rpc.RpcRequest;

public class ActionListResponse extends RpcObject implements RpcRequest<CompositeResponse> {

    public int status;

    public ArrayList<IdListBase> actionList = new ArrayList<>();

    @Override
    public void writeTo(DataStream stream) {

        stream.writeInt(getClassId());

        stream.writeInt(status);

        stream.writeInt(actionList.size());

        for (IdListBase x : actionList) {

            x.writeTo(stream);

        }

    }

    @Override
    public int getClassId() {

        return 599913853;

    }

    @Override
    public CompositeResponse parseResponse(DataStream stream, int classId, boolean preserve) {

        CompositeResponse response;

        switch (classId) {

            case -797872860:

                response = new CompositeResponse();

                break;

            // Any other id throws AssertionError when preserve is set and yields null otherwise.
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
