/*
 * Wire object carrying an int flags word and a string. writeTo emits the class id first, but
 * readFrom starts at flags, so the caller must already have consumed the id.
 */
package net.soltetix;

import rpc.RpcObject;
import transport.DataStream;

public class TextMessage extends RpcObject {

    public int flags;

    public String message;

    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        s.writeInt(flags);
        s.writeString(message);
    }

    @Override
    public int getClassId() {
        return -1055113314;
    }

    @Override
    public void readFrom(DataStream s, boolean unknown) {
        this.flags = s.readInt(unknown);
        this.message = s.readString(unknown);
    }
}
