/*
 * A payload with no fields: it writes only its class id, and reading consumes nothing further.
 */
package payload;

import transport.DataStream;

public class EmptyPayload extends Payload {

    @Override
    public void writeTo(DataStream m) {
        m.writeInt(getClassId());
    }

    @Override
    public int getClassId() {
        return -1363576486;
    }

    @Override
    public void readFrom(final DataStream m, final boolean exceptionOnError) {
    }
}
