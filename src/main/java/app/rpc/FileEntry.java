/*
 * Holds a paged document entry that can be both encoded and decoded. writeTo emits the class id
 * and then six fields. readFrom reads the same six fields in the same order, but expects the id to
 * have already been consumed by deserialize.
 */
package app.rpc;

import rpc.RpcObject;
import transport.DataStream;

public class FileEntry extends RpcObject {

    public int pageIndex;
    public int pageCount;
    public String title;
    public String author;
    public String summary;
    public int lastModified;

    /**
     * The caller reads the id and passes it as magic. A match builds and fills the entry; a
     * mismatch returns null when exact is false, or throws AssertionError when it is true.
     */
    public static FileEntry deserialize(DataStream s, int magic, boolean exact) {
        FileEntry o;
        switch (magic) {
            case -655859434:
                o = new FileEntry();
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

    /**
     * Not written by writeTo and not read by readFrom, so it does not survive a round trip.
     */
    public PersonInfo cover;

    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        s.writeInt(pageIndex);
        s.writeInt(pageCount);
        s.writeString(title);
        s.writeString(author);
        s.writeString(summary);
        s.writeInt(lastModified);
    }

    @Override
    public int getClassId() {
        return -655859434;
    }

    @Override
    public void readFrom(DataStream s, boolean hasExtra) {
        pageIndex = s.readInt(hasExtra);
        pageCount = s.readInt(hasExtra);
        title = s.readString(hasExtra);
        author = s.readString(hasExtra);
        summary = s.readString(hasExtra);
        lastModified = s.readInt(hasExtra);
    }
}
