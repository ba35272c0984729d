/*
 * Decodes an area result: a flag word, an optional radius and three counted lists. Each list
 * element carries its own leading id, which is read and handed to that element's factory.
 */
package app.rpc;

import java.util.ArrayList;

import app.chat.message.User;
import rpc.RpcObject;
import transport.DataStream;

public class GeoArea extends RpcObject {

    public int flags;
    public ArrayList<Attachment> places = new ArrayList<>();
    public ArrayList<User> photos = new ArrayList<>();
    public ArrayList<PersonInfo> contacts = new ArrayList<>();
    public double radius;

    @Override
    public void readFrom(DataStream s, boolean hasExtra) {
        flags = s.readInt(hasExtra);
        // For example, flags 1 reads the radius before the first count; flags 0 goes straight to
        // the count and leaves radius at 0.0.
        if ((flags & 1) != 0) {
            radius = s.readDouble(hasExtra);
        }
        int n = s.readInt(hasExtra);
        for (int i = 0; i < n; i++) {
            // The inner readInt runs before the factory body, supplying the element's id. On a
            // mismatch with hasExtra false, Attachment.deserialize returns null and that null is
            // added.
            places.add(Attachment.deserialize(s, s.readInt(hasExtra), hasExtra));
        }
        n = s.readInt(hasExtra);
        for (int i = 0; i < n; i++) {
            photos.add(User.readUser(s, s.readInt(hasExtra), hasExtra));
        }
        n = s.readInt(hasExtra);
        for (int i = 0; i < n; i++) {
            contacts.add(PersonInfo.deserialize(s, s.readInt(hasExtra), hasExtra));
        }
    }

    @Override
    public int getClassId() {
        return 300177784;
    }
}
