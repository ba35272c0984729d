/*
 * Header kind with no body: only its class id is written, and reading it consumes no bytes after
 * that id.
 */
package wire;

import transport.DataStream;

public class HeaderPlain extends Header {
    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
    }
    public static final int CLASS_ID = 720687908;
    @Override
    public int getClassId() {
        return CLASS_ID;
    }
    @Override
    public void readFrom(DataStream s, boolean useConstructor) {
    }
}
