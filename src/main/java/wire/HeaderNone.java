/*
 * Header kind identified solely by its class id: writeTo emits only that id and readFrom consumes
 * nothing.
 */
package wire;

import transport.DataStream;

public class HeaderNone extends Header {
    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
    }
    public static final int CLASS_ID = -208075330;
    @Override
    public int getClassId() {
        return CLASS_ID;
    }
    @Override
    public void readFrom(DataStream s, boolean useConstructor) {
    }
}
