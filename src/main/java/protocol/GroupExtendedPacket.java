/*
 * Writes the base message body under its own class id, followed by a count-prefixed reactions
 * list; readFrom reads the same body and appends that many reactions to the existing list, which
 * must already exist.
 */
package protocol;

import transport.DataStream;
import payload.Payload;

public class GroupExtendedPacket extends GroupBasePacket {

    @Override
    public void writeTo(DataStream out) {
        out.writeInt(getClassId());
        writeBody(out);
        out.writeInt(reactions.size());
        for (Payload item : reactions) {
            item.writeTo(out);
        }
    }

    @Override
    public int getClassId() {
        return 540708890;
    }

    @Override
    public void readFrom(DataStream stream, boolean isPersistence) {
        readBody(stream, isPersistence);
        int len = stream.readInt(isPersistence);
        for (int i = 0; i < len; i++) {
            this.reactions.add(Payload.readPayload(stream, stream.readInt(isPersistence), isPersistence));
        }
    }
}
