/*
 * Holds a list of int ids and a list of users, written and read as two counted sections. Its class
 * id is the tag ContactIdListFactory checks before calling readFrom, so readFrom starts after the
 * tag while writeTo emits it.
 */
package app.serial2;

import app.chat.message.User;
import rpc.RpcObject;
import transport.DataStream;

import java.util.ArrayList;

public class ContactIdList extends RpcObject {

    public ArrayList<Integer> ids = new ArrayList<>();
    public ArrayList<User> items = new ArrayList<>();

    @Override
    public void writeTo(DataStream out) {
        out.writeInt(getClassId());
        out.writeInt(ids.size());
        for (Integer id : ids) {
            out.writeInt(id);
        }
        out.writeInt(items.size());
        for (User user : items) {
            user.writeTo(out);
        }
    }

    @Override
    public int getClassId() {
        return 371563855;
    }

    /**
     * Reads a count then that many ints, then a count then that many tagged users; for example
     * counts 2 and 1 read two ints and one user. The lists start non-null and are appended to, so
     * reading twice accumulates entries.
     */
    @Override
    public void readFrom(DataStream in, boolean strict) {
        int idCount = in.readInt(strict);
        for (int i = 0; i < idCount; i++) {
            ids.add(in.readInt(strict));
        }
        int itemCount = in.readInt(strict);
        for (int i = 0; i < itemCount; i++) {
            // Each user carries its own tag, read first and passed to User.readUser.
            int tag = in.readInt(strict);
            items.add(User.readUser(in, tag, strict));
        }
    }
}
