/*
 * Reply body holding a list of users, a list of profiles and a note, written as class id, then
 * each list as count and elements, then the note; readFrom mirrors that order from the first
 * count, because Location2.parseResponse has already read the id.
 */
package brivovia;

import app.chat.message.User;
import java.util.ArrayList;
import rpc.RpcObject;
import transport.DataStream;

public class Group extends RpcObject {

    public final ArrayList<User> items = new ArrayList<User>();
    public final ArrayList<Profile> entries = new ArrayList<Profile>();
    public String note;

    @Override
    public void writeTo(DataStream out) {
        out.writeInt(getClassId());
        out.writeInt(items.size());
        for (User item : items)
            item.writeTo(out);

        out.writeInt(entries.size());
        for (Profile wrapper : entries)
            wrapper.writeTo(out);
        out.writeString(note);
    }

    @Override
    public int getClassId() {
        return -997502237;
    }

    @Override
    public void readFrom(DataStream in, boolean strict) {
        int count = in.readInt(strict);
        for (int i = 0; i < count; i++)
            items.add(User.readUser(in, in.readInt(strict), strict));
        count = in.readInt(strict);
        for (int i = 0; i < count; i++)
            entries.add(Profile.create(in, in.readInt(strict), strict));
        note = in.readString(strict);
    }

}
