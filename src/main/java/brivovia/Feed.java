/*
 * Reply body holding a list of users and four lists of profiles, written as the class id and then
 * each list as a count followed by its elements. Badge.parseResponse has already consumed the
 * class id, so readFrom starts at the first count and fills the lists in the same order writeTo
 * emits them. Each element is read by taking its own class id and handing it to User.readUser or
 * Profile.create.
 */
package brivovia;

import app.chat.message.User;
import java.util.ArrayList;
import rpc.RpcObject;
import transport.DataStream;

public class Feed extends RpcObject {
    public ArrayList<User> users = new ArrayList<User>();

    public ArrayList<Profile> selfCreated = new ArrayList<Profile>();

    public ArrayList<Profile> inviteToBrivovia = new ArrayList<Profile>();
    public ArrayList<Profile> socialBrivovia = new ArrayList<Profile>();
    public ArrayList<Profile> feed = new ArrayList<Profile>();

    /**
     * users is not checked, so a Feed that holds only users still counts as empty.
     */
    public boolean isEmpty() {
        return selfCreated.isEmpty() && inviteToBrivovia.isEmpty() && socialBrivovia.isEmpty() && feed.isEmpty();
    }

    @Override
    public void writeTo(DataStream out) {
        // List order must match readFrom: users, selfCreated, inviteToBrivovia, socialBrivovia, feed.
        out.writeInt(getClassId());
        out.writeInt(users.size());
        for (User user : users)
            user.writeTo(out);
        out.writeInt(selfCreated.size());
        for (Profile profile : selfCreated)
            profile.writeTo(out);
        out.writeInt(inviteToBrivovia.size());
        for (Profile profile : inviteToBrivovia)
            profile.writeTo(out);
        out.writeInt(socialBrivovia.size());
        for (Profile profile : socialBrivovia)
            profile.writeTo(out);
        out.writeInt(feed.size());
        for (Profile profile : feed)
            profile.writeTo(out);
    }

    @Override
    public int getClassId() {
        return 1045427587;
    }

    @Override
    public String toString() {
        return "Japaps{" +
                "users=" + users +
                ", selfCreated=" + selfCreated +
                ", inviteToBrivovia=" + inviteToBrivovia +
                ", socialBrivovia=" + socialBrivovia +
                ", feed=" + feed +
                '}';
    }

    @Override
    public void readFrom(DataStream in, boolean strict) {
        // Each list is a count followed by that many elements; counts are read with strict false
        // while elements get the caller's flag. Lists are appended to and never cleared, so
        // reading into a Feed that already has entries adds to them.
        int count = in.readInt(false);
        for (int i = 0; i < count; i++)
            users.add(User.readUser(in, in.readInt(strict), strict));
        count = in.readInt(false);
        for (int i = 0; i < count; i++)
            selfCreated.add(Profile.create(in, in.readInt(strict), strict));
        count = in.readInt(false);
        for (int i = 0; i < count; i++)
            inviteToBrivovia.add(Profile.create(in, in.readInt(strict), strict));
        count = in.readInt(false);
        for (int i = 0; i < count; i++)
            socialBrivovia.add(Profile.create(in, in.readInt(strict), strict));
        count = in.readInt(false);
        for (int i = 0; i < count; i++)
            feed.add(Profile.create(in, in.readInt(strict), strict));
    }
}
