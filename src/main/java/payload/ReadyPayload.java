/*
 * A field-less payload like EmptyPayload, told apart only by its own class id, which it writes
 * alone.
 */
package payload;

import transport.DataStream;

public class ReadyPayload extends Payload {
    @Override
    public void writeTo(DataStream m) {
        m.writeInt(getClassId());
    }

    @Override
    public int getClassId() {
        return -1899219213;
    }

    @Override
    public void readFrom(final DataStream m, final boolean exceptionOnError) {
    }
}
