/*
 * Holds a contact record of name, phone and email that can be both encoded and decoded. writeTo
 * prefixes the class id, while readFrom expects deserialize to have consumed it already.
 */
package app.rpc;

import rpc.RpcObject;
import transport.DataStream;

public class PersonInfo extends RpcObject {

    /**
     * This factory is what callers use when the id comes from the stream. On a mismatch it returns
     * null when exact is false, or throws AssertionError when it is true.
     */
    public static PersonInfo deserialize(DataStream s, int magic, boolean exact) {
        PersonInfo o;
        switch (magic) {
            case 1699102589:
                o = new PersonInfo();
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

    public String name;
    public String phone;
    public String email;

    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        s.writeString(name);
        s.writeString(phone);
        s.writeString(email);
    }

    @Override
    public int getClassId() {
        return 1699102589;
    }

    @Override
    public void readFrom(DataStream s, boolean hasExtra) {
        name = s.readString(hasExtra);
        phone = s.readString(hasExtra);
        email = s.readString(hasExtra);
    }
}
