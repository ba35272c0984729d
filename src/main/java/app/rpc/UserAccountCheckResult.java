/*
 * Holds the result of an account check. Two booleans are packed into bits 1 and 2 of a flag word,
 * and the name is present only when the account exists.
 */
package app.rpc;

import rpc.RpcObject;
import transport.DataStream;

public class UserAccountCheckResult extends RpcObject {

    public boolean exists, gotErrorOnCheck;
    public int flags;
    public String fullName;

    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        // The booleans overwrite their bits in the flags field itself, keeping other bits. For
        // example, flags 6 with exists true and gotErrorOnCheck false becomes 7, then 5, and 5 is
        // written.
        flags = exists ? (flags | 1) : (flags & ~1);
        flags = gotErrorOnCheck ? (flags | 2) : (flags & ~2);
        s.writeInt(flags);
        if (exists) {
            s.writeString(fullName);
        }
    }

    @Override
    public int getClassId() {
        return -125914601;
    }

    @Override
    public String toString() {
        return "UserAccountCheckRes{" +
                "flags=" + flags +
                ", exists=" + exists +
                ", gotErrorOnCheck=" + gotErrorOnCheck +
                ", fullName='" + fullName + '\'' +
                '}';
    }

    @Override
    public void readFrom(DataStream s, boolean hasExtra) {
        // The booleans are derived from flags before fullName is read, because the exists bit
        // decides whether the string is on the wire.
        flags = s.readInt(hasExtra);
        exists = (flags & 1) != 0;
        gotErrorOnCheck = (flags & 2) != 0;
        if (exists) {
            fullName = s.readString(hasExtra);
        }
    }
}
