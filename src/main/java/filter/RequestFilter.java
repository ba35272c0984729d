package filter;

import app.wire.InputObject;
import transport.DataStream;

/**
 * Search filter that matches every message.
 */
public class RequestFilter extends InputObject {

    public static final int CLASS_ID = 0x05c3b853;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
    }
}
