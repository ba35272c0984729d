/*
 * Record of a long id and first name, last name and email strings, written as the class id, then
 * the id, then the three strings in that fixed order.
 */
package app.serial2;

import rpc.RpcObject;
import transport.DataStream;

public class ContactEntry extends RpcObject {

    public long id;
    public String firstName;
    public String lastName;
    public String email;

    @Override
    public void writeTo(DataStream out) {
        out.writeInt(getClassId());
        out.writeLong(id);
        out.writeString(firstName);
        out.writeString(lastName);
        out.writeString(email);
    }

    @Override
    public int getClassId() {
        return 2043198484;
    }
}
