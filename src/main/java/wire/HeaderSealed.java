/*
 * Header kind whose entire encoding is its class id; readFrom has nothing further to consume from
 * the stream.
 */
package wire;

import transport.DataStream;

public class HeaderSealed extends Header {
    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
    }
    public static final int CLASS_ID = 1081205244;
    @Override
    public int getClassId() {
        return CLASS_ID;
    }
    @Override
    public void readFrom(DataStream s, boolean useConstructor) {
    }
}
