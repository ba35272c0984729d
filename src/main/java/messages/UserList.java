/*
 * Request sending one userId whose reply is a vector of Chat items; parseResponse accepts only the
 * vector id, then reads each element as a constructor id followed by Chat.read.
 */
package messages;

import app.chat.message.Chat;
import transport.DataStream;
import rpc.RpcObject;
import rpc.RpcRequest;
import rpc.RpcVector;

public class UserList extends RpcObject implements RpcRequest<RpcVector<Chat>> {

    public int userId;

    /**
     * Item reader handed to readItems: reads the element's constructor id, then lets Chat.read
     * build the item from it.
     */
    private static Chat readUser(boolean p, DataStream input) {
        int constructorId = input.readInt(p);
        return Chat.read(input, constructorId, p);
    }

    @Override
    public void writeTo(DataStream output) {

        output.writeInt(getClassId());
        output.writeInt(userId);

    }

    @Override
    public int getClassId() {
        return -1144338787;
    }

    @Override
    public RpcVector<Chat> parseResponse(DataStream input, int constructorId, boolean p) {

        RpcVector<Chat> response;

        switch (constructorId) {
            case 1521869211:
                response = new RpcVector<>();
                break;
            default:
                if (p) {
                    throw new AssertionError();
                }
                return null;
        }

        response.readItems(input, p, (DataStream stream) -> readUser(p, stream));
        return response;
    }

}
