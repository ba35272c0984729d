package protocol;

import transport.DataStream;
import payload.Payload;

/**
 * Same body as GroupBasePacket under its own constructor id, followed by a payload list.
 */
public class GroupExtendedPacket extends GroupBasePacket {

    @Override
    public void writeTo(DataStream out) {
        out.writeInt(getConstructorId());
        writeBody(out);
        // The payload count and payloads are always written, with no flag bit, directly after the
        // body.
        out.writeInt(payloads.size());
        for (Payload item : payloads) {
            item.writeTo(out);
        }
    }

    @Override
    public int getConstructorId() {
        return 540708890;
    }

    @Override
    public void readParams(DataStream stream, boolean isPersistence) {
        readBody(stream, isPersistence);
        int len = stream.readInt(isPersistence);
        for (int i = 0; i < len; i++) {
            this.payloads.add(Payload.readPayload(stream, stream.readInt(isPersistence), isPersistence));
        }
    }
}
