/*
 * Message that writes its class id, then version, label and payload bytes, in that order.
 */
package wire2;

import transport.DataStream;

public class ExtendedMessage extends Message {

    @Override
    public int getClassId() {
        return -898368010;
    }
    @Override
    public void writeTo(DataStream out) {
        out.writeInt(getClassId());
        out.writeInt(version);
        out.writeString(label);
        out.writeByteArray(payload);
    }

}
