/*
 * Response pairing a User item with two ints, kind and extra. The User sits between them on the
 * wire and writes its own class id, so readFrom reads that id and passes it to User.readUser
 * before reading extra.
 */
package app.wire.schema;

import app.chat.message.User;
import transport.DataStream;
import rpc.RpcObject;

public class ItemWrapper extends RpcObject {

    public int kind;

    public User item;

    public int extra;

    @Override
    public void writeTo(DataStream stream) {

        stream.writeInt(getClassId());

        stream.writeInt(kind);

        item.writeTo(stream);

        stream.writeInt(extra);

    }

    @Override
    public int getClassId() {

        return -1267073280;

    }

    @Override
    public void readFrom(DataStream stream, boolean preserve) {

        kind = stream.readInt(preserve);

        item = User.readUser(stream, stream.readInt(preserve), preserve);

        extra = stream.readInt(preserve);

    }

}
