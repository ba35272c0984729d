/*
 * A request that sends its items as the class id, the count, and then each string in list order;
 * the response must carry one expected tag and is read into a StringArray.
 */
package app.wire;

import java.util.ArrayList;

import rpc.RpcObject;
import rpc.RpcRequest;
import net.lordatro.schema.StringArray;
import transport.DataStream;

public class StringList extends RpcObject implements RpcRequest<StringArray> {

    public ArrayList<String> items = new ArrayList<>();

    public void writeTo(final DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeInt(items.size());
        for (final String items_entry : items) {
            stream.g(items_entry);
        }
    }

    public int getClassId() {
        return 0x68B370D9;
    }

    public StringArray parseResponse(final DataStream stream, final int tag, final boolean isTag) {
        // Any other tag throws AssertionError when isTag is set and otherwise returns null before
        // any bytes are read.
        if (tag != 0xFACEED86) {
            if (isTag)
                throw new AssertionError();
            else
                return null;
        }
        final StringArray tlResult = new StringArray();
        tlResult.readFrom(stream, isTag);
        return tlResult;
    }
}
