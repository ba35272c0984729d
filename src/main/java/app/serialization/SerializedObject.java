package app.serialization;

import transport.DataStream;
import rpc.RpcObject;

public abstract class SerializedObject extends RpcObject {

    public long date;
    public String text;

    /**
     * Builds the subclass for code and lets it read its own fields. An unknown code returns null,
     * or throws AssertionError when exception is true.
     */
    public static SerializedObject read(DataStream stream, int code, boolean exception) {
        SerializedObject result = null;

        switch (code) {
            case 566598327:
                result = new EmptyObject();
                break;
            case 1407493923:
                result = new TextObject();
                break;
            case 1855184138:
                result = new DateObject();
                break;
            default:
                if (exception) {
                    throw new AssertionError();
                }
                return null;
        }

        result.readFrom(stream, exception);
        return result;
    }
}
