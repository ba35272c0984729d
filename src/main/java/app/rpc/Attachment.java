/*
 * Decodes an attachment record from a DataStream. The static factory checks the leading class id
 * and then calls readFrom, which reads the fields in a fixed order; some fields are present only
 * when their flag bits are set.
 */
package app.rpc;

import rpc.RpcObject;
import transport.DataStream;

public class Attachment extends RpcObject {

    /**
     * When the id matches getClassId's value, the body is read. Otherwise, with exact false, it
     * returns null without consuming anything further; with exact true it throws AssertionError.
     */
    public static Attachment deserialize(DataStream s, int magic, boolean exact) {
        Attachment o;
        switch (magic) {
            case 1287113394:
                o = new Attachment();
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

    public long hash;
    public int order, level;
    public String code, lang, locale;
    public int sizeLimit;
    public int flags;
    public int width, height;
    public String path, mime, url;

    @Override
    public void readFrom(DataStream s, boolean hasExtra) {
        flags = s.readInt(hasExtra);
        hash = s.readLong(hasExtra);
        level = s.readInt(hasExtra);
        // Bit 2 or bit 4 brings in both strings. For example, flags 4 reads lang and locale, while
        // flags 8 skips them and reads sizeLimit instead.
        if ((flags & 2) != 0 || (flags & 4) != 0) {
            lang = s.readString(hasExtra);
            locale = s.readString(hasExtra);
        }
        if ((flags & 8) != 0) {
            sizeLimit = s.readInt(hasExtra);
        }
        order = s.readInt(hasExtra);
        code = s.readString(hasExtra);
    }

    @Override
    public int getClassId() {
        return 1287113394;
    }
}
