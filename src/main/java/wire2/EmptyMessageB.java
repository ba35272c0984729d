/*
 * Message with no fields: writing emits only its class id, and reading consumes nothing because
 * Envelope.create has already read the id.
 */
package wire2;

import transport.DataStream;

public class EmptyMessageB extends Envelope {

    @Override
    public void writeTo(DataStream out) {
        out.writeInt(getClassId());
    }

    @Override
    public int getClassId() {
        return -964185597;
    }

    @Override
    public void readFrom(DataStream in, boolean strict) {
    }
}
