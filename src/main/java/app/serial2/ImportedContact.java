/*
 * Record of a user id and a client id. parse checks that the tag already read matches this class's
 * id before readFrom reads the two fields, while writeTo writes the class id and then the fields.
 */
package app.serial2;

import rpc.RpcObject;
import transport.DataStream;

public class ImportedContact extends RpcObject {

    public int userId;
    public long clientId;

    /**
     * A tag mismatch returns null in lenient mode and throws AssertionError in strict mode.
     */
    public static ImportedContact parse(DataStream in, int tag, boolean strict) {
        if (tag != -375605478) {
            if (!strict) return null;
            throw new AssertionError();
        }
        ImportedContact obj = new ImportedContact();
        obj.readFrom(in, strict);
        return obj;
    }

    @Override
    public void writeTo(DataStream out) {
        out.writeInt(getClassId());
        out.writeInt(userId);
        out.writeLong(clientId);
    }

    @Override
    public int getClassId() {
        return -375605478;
    }

    @Override
    public String toString() {
        return "ImportedContact{" +
                "userId=" + userId +
                ", clientId=" + clientId +
                '}';
    }

    @Override
    public void readFrom(DataStream in, boolean strict) {
        userId = in.readInt(strict);
        clientId = in.readLong(strict);
    }
}
