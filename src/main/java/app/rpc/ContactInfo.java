/*
 * Request carrying five strings in the fixed order name, email, phone, address, note. Its reply is
 * decoded by FileEntry's id-checking factory, which may return null when exact is false.
 */
package app.rpc;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

public class ContactInfo extends RpcObject implements RpcRequest<FileEntry> {

    public String name, email, phone, address, note;

    @Override
    public void writeTo(DataStream s) {
        s.writeInt(getClassId());
        s.writeString(name);
        s.writeString(email);
        s.writeString(phone);
        s.writeString(address);
        s.writeString(note);
    }

    @Override
    public int getClassId() {
        return -1407469137;
    }

    @Override
    public FileEntry parseResponse(DataStream s, int magic, boolean exact) {
        return FileEntry.deserialize(s, magic, exact);
    }
}
