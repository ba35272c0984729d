/*
 * Bundle of two counted lists that can be both encoded and decoded. writeTo writes each list's
 * size followed by the elements' own writeTo output, which begins with their class id. readFrom
 * reads each element's id and passes it to that element's factory, so the two methods mirror each
 * other.
 */
package app.rpc;

import java.util.ArrayList;

import rpc.RpcObject;
import transport.DataStream;

public class ItemBundle extends RpcObject {

    /**
     * Reads nothing past the id on a mismatch, returning null when exact is false and throwing
     * AssertionError when it is true.
     */
    public static ItemBundle deserialize(DataStream s, int magic, boolean exact) {
        ItemBundle o;
        switch (magic) {
            case -285044165:
                o = new ItemBundle();
                o.readFrom(s, exact);
                break;
            default:
                if (exact) {
                    throw new AssertionError();
                }
                o = null;
                break;
        }
        return o;
    }

    public ArrayList<PersonInfo> items = new ArrayList<>();
    public ArrayList<FileEntry> entries = new ArrayList<>();

    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        // An empty list still writes a count of 0, so the reader always finds both counts.
        s.writeInt(items.size());
        for (PersonInfo i : items) {
            i.writeTo(s);
        }
        s.writeInt(entries.size());
        for (FileEntry e : entries) {
            e.writeTo(s);
        }
    }

    @Override
    public int getClassId() {
        return -285044165;
    }

    @Override
    public void readFrom(DataStream s, boolean hasExtra) {
        int n = s.readInt(hasExtra);
        for (int i = 0; i < n; i++) {
            items.add(PersonInfo.deserialize(s, s.readInt(hasExtra), hasExtra));
        }
        n = s.readInt(hasExtra);
        for (int i = 0; i < n; i++) {
            entries.add(FileEntry.deserialize(s, s.readInt(hasExtra), hasExtra));
        }
    }
}
