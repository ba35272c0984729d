/*
 * Header kind carrying no fields: writeTo writes just the class id and readFrom reads nothing
 * more.
 */
package wire;

import transport.DataStream;

public class HeaderSigned extends Header {
    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
    }
    public static final int CLASS_ID = -1475729358;
    @Override
    public int getClassId() {
        return CLASS_ID;
    }
    @Override
    public void readFrom(DataStream s, boolean useConstructor) {
    }
}
