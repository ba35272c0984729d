/*
 * Record serialized as flags, three ints, a bio, a position, a creation time, a counted list of
 * ids and, depending on flags, three ratios. Feed and Group use create to turn a class id the
 * caller has read into a filled Profile.
 */
package brivovia;

import java.util.ArrayList;
import rpc.RpcObject;
import transport.DataStream;

public class Profile extends RpcObject {

    public int flags;
    public int width;
    public int height;
    public int depth;
    public String bio;

    public int posX;
    public int posY;
    public long created;
    public ArrayList<Integer> ids = new ArrayList<Integer>();

    public double ratioX;
    public double ratioY;
    public double ratioZ;

    /**
     * c is the class id already read from the stream; only Profile's own id is accepted, and any
     * other id gives null or, when strict is set, an AssertionError.
     */
    public static Profile create(DataStream in, int c, boolean strict) {
        Profile p;
        switch (c) {
            default:
                if (strict)
                    throw new AssertionError();
                return null;
            case 786966706:
                p = new Profile();
                break;
        }
        p.readFrom(in, strict);
        return p;
    }

    @Override
    public void writeTo(DataStream out) {
        out.writeInt(getClassId());
        out.writeInt(flags);
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(depth);
        out.writeString(bio);
        out.writeInt(posX);
        out.writeInt(posY);
        out.writeLong(created);

        out.writeInt(ids.size());
        for (int id : ids)
            out.writeInt(id);
        // the ratios are only present when bit 0 of the flags is set
        if ((flags & 1) != 0) {
            out.writeDouble(ratioX);
            out.writeDouble(ratioY);
            out.writeDouble(ratioZ);
        }
    }

    @Override
    public int getClassId() {
        return 786966706;
    }

    @Override
    public void readFrom(DataStream in, boolean strict) {
        flags = in.readInt(strict);
        width = in.readInt(strict);
        height = in.readInt(strict);
        depth = in.readInt(strict);
        bio = in.readString(strict);
        posX = in.readInt(strict);
        posY = in.readInt(strict);
        created = in.readLong(strict);

        // The count is read once and then counted down, so a count of 3 reads three ints; ids is
        // appended to and never cleared.
        for (int i = in.readInt(strict); i > 0; --i)
            ids.add(in.readInt(strict));
        // flags decides the layout: with flags 5, bit 0 is set and three doubles follow; with
        // flags 4 none are read and the ratios keep whatever values they already had.
        if ((flags & 1) != 0) {
            ratioX = in.readDouble(strict);
            ratioY = in.readDouble(strict);
            ratioZ = in.readDouble(strict);
        }
    }

}
