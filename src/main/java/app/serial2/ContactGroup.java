/*
 * Request carrying a list of ContactEntry objects, written as class id, entry count, then each
 * entry with its own class id. The reply is accepted only when its tag equals ImportedContacts'
 * class id and is then read into a new ImportedContacts.
 */
package app.serial2;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

import java.util.ArrayList;

public class ContactGroup extends RpcObject implements RpcRequest<ImportedContacts> {

    public ArrayList<ContactEntry> contacts;

    @Override
    public void writeTo(DataStream out) {
        out.writeInt(getClassId());
        // contacts must be set before writing, since its size is read directly.
        out.writeInt(contacts.size());
        for (ContactEntry entry : contacts) {
            entry.writeTo(out);
        }
    }

    @Override
    public int getClassId() {
        return 694640589;
    }

    @Override
    public ImportedContacts parseResponse(DataStream in, int tag, boolean strict) {
        // A tag mismatch returns null in lenient mode and throws AssertionError in strict mode.
        if (tag != -427447610) {
            if (!strict) return null;
            throw new AssertionError();
        }
        ImportedContacts result = new ImportedContacts();
        result.readFrom(in, strict);
        return result;
    }
}
