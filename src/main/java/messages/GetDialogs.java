/*
 * Dialog list request written as class id, offsetId, offsetDate and limit; parseResponse accepts
 * only the DialogsResponse id.
 */
package messages;

import transport.DataStream;
import rpc.RpcObject;
import rpc.RpcRequest;

public class GetDialogs extends RpcObject implements RpcRequest<DialogsResponse> {

    public int offsetId;
    public long offsetDate;
    public int limit;

    @Override
    public void writeTo(DataStream output) {
        output.writeInt(getClassId());
        output.writeInt(offsetId);
        // offsetDate goes out as a long here, unlike the int offsetDate of GetMessageHistoryV2.
        output.writeLong(offsetDate);
        output.writeInt(limit);
    }

    @Override
    public int getClassId() {
        return -789263466;
    }

    @Override
    public DialogsResponse parseResponse(DataStream input, int constructorId, boolean p) {

        DialogsResponse response;

        switch (constructorId) {
            case 2062639100:
                response = new DialogsResponse();
                break;
            default:
                // An unexpected id throws AssertionError when p is true and returns null
                // otherwise, before any body bytes are read.
                if (p) {
                    throw new AssertionError();
                }
                return null;
        }

        response.readFrom(input, p);

        return response;
    }
}
