/*
 * Reply holding three counted sections read in order: long ids, tagged users and tagged imported
 * contacts. The lists start non-null and are appended to.
 */
package app.serial2;

import app.chat.message.User;
import rpc.RpcObject;
import transport.DataStream;

import java.util.ArrayList;

public class ImportedContacts extends RpcObject {

    public ArrayList<Long> ids = new ArrayList<>();
    public ArrayList<User> items = new ArrayList<>();
    public ArrayList<ImportedContact> importedContacts = new ArrayList<>();

    @Override
    public void readFrom(DataStream in, boolean strict) {
        int idCount = in.readInt(strict);
        for (int i = 0; i < idCount; i++) {
            ids.add(in.readLong(strict));
        }
        int userCount = in.readInt(strict);
        for (int i = 0; i < userCount; i++) {
            int tag = in.readInt(strict);
            items.add(User.readUser(in, tag, strict));
        }
        int importedCount = in.readInt(strict);
        for (int i = 0; i < importedCount; i++) {
            // In lenient mode ImportedContact.parse can return null for a wrong tag, and that null
            // is added to the list.
            int tag = in.readInt(strict);
            importedContacts.add(ImportedContact.parse(in, tag, strict));
        }
    }

    @Override
    public int getClassId() {
        return -427447610;
    }
}
