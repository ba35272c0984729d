/*
 * Request carrying one label string. Its User reply is decoded by passing the already-read class
 * id straight to User.readUser, with no id check here.
 */
package app.wire.schema;

import app.chat.message.User;
import transport.DataStream;
import rpc.RpcObject;
import rpc.RpcRequest;

public class LabelResponse extends RpcObject implements RpcRequest<User> {

    public String label;

    @Override
    public void writeTo(DataStream stream) {

        stream.writeInt(getClassId());

        stream.writeString(label);

    }

    @Override
    public int getClassId() {

        return 1878154493;

    }

    @Override
    public User parseResponse(DataStream stream, int classId, boolean preserve) {

        return User.readUser(stream, classId, preserve);

    }

}
