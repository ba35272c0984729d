/*
 * Serializes a message that carries an action instead of text or media: flags, id, sender, peer,
 * date and the action, then attachment and local thumbnail paths when bits 512 and 1024 are set.
 * readFrom mirrors this order without the class id, which the caller has already read.
 */
package protocol;

import actions.MessageAction;
import transport.DataStream;
import peers.Location2;

public class GroupInfoPacket extends Message {

    @Override
    public void writeTo(DataStream out) {
        out.writeInt(getClassId());
        out.writeInt(this.flags);
        out.writeLong(this.id);
        out.writeInt(this.fromId);
        // Here the peer comes before the date, the reverse of GroupBasePacket, so the two layouts
        // cannot share read or write code.
        peer.writeTo(out);
        out.writeInt(date);
        action.writeTo(out);
        if ((flags & 512) != 0) {
            out.writeString(attachPath);
        }
        if ((flags & 1024) != 0) {
            out.writeString(localThumbPath);
        }
    }

    @Override
    public int getClassId() {
        return -1860246090;
    }

    @Override
    public void readFrom(DataStream stream, boolean isMainThread) {
        this.flags = stream.readInt(isMainThread);
        this.id = stream.readLong(isMainThread);
        this.fromId = stream.readInt(isMainThread);
        this.peer = Location2.read(stream, stream.readInt(isMainThread), isMainThread);
        this.date = stream.readInt(isMainThread);
        this.action = MessageAction.read(stream, stream.readInt(isMainThread), isMainThread);
        if ((flags & 512) != 0) {
            this.attachPath = stream.readString(isMainThread);
        }
        if ((flags & 1024) != 0) {
            this.localThumbPath = stream.readString(isMainThread);
        }
    }
}
