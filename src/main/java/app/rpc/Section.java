/*
 * Holds a titled section with a counted list of media rows between fixed fields, and it can be
 * both encoded and decoded. The layout is three strings, position, then the rows, then two
 * offsets.
 */
package app.rpc;

import java.util.ArrayList;

import media.attachments.MediaContent;
import rpc.RpcObject;
import transport.DataStream;

public class Section extends RpcObject {

    /**
     * A matching id yields a filled Section. Otherwise it returns null when exact is false, or
     * throws AssertionError when it is true.
     */
    public static Section deserialize(DataStream s, int magic, boolean exact) {
        Section o;
        switch (magic) {
            case -369584785:
                o = new Section();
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

    public String title, subtitle, footer;
    public int position;
    public ArrayList<MediaContent> rows = new ArrayList<>();
    public int startOffset, endOffset;

    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        s.writeString(title);
        s.writeString(subtitle);
        s.writeString(footer);
        s.writeInt(position);
        s.writeInt(rows.size());
        // For this output to be readable by readFrom, each row's writeTo must start with the int
        // that readFrom passes to MediaContent.create as magic.
        for (MediaContent text : rows) {
            text.writeTo(s);
        }
        s.writeInt(startOffset);
        s.writeInt(endOffset);
    }

    @Override
    public int getClassId() {
        return -369584785;
    }

    @Override
    public void readFrom(DataStream s, boolean hasExtra) {
        title = s.readString(hasExtra);
        subtitle = s.readString(hasExtra);
        footer = s.readString(hasExtra);
        position = s.readInt(hasExtra);
        // Each row is preceded by an id that selects its concrete type. The offsets are read only
        // after every row, so a miscounted row shifts both of them.
        int n = s.readInt(hasExtra);
        for (int i = 0; i < n; i++) {
            int magic = s.readInt(hasExtra);
            MediaContent e = MediaContent.create(s, magic, hasExtra);
            rows.add(e);
        }
        startOffset = s.readInt(hasExtra);
        endOffset = s.readInt(hasExtra);
    }
}
