/*
 * Reads and writes one full message in a fixed order: fixed fields, an optional media object,
 * fields chosen by the peer type, then optional fields each gated by a bit in flags. readFrom and
 * writeTo keep the same order and the same flag tests, so whatever writeTo emits, readFrom
 * consumes field for field.
 */
package protocol;

import app.wire.core.Variant;
import net.tl.TlObject;
import peers.ChatPeer;
import peers.Location2;
import transport.DataStream;

public class FullMessage extends Message {
    public static final int TAG = 83842663;

    @Override
    public int getClassId() {
        return TAG;
    }

    /**
     * Message.read has already consumed the class tag, so reading starts at flags. flags must come
     * first because the later optional fields depend on its bits. For example, flags 0x82 means
     * media and replyToMessageId are present and the other optional fields are skipped.
     */
    @Override
    public void readFrom(DataStream stream, boolean exact) {
        flags = stream.readInt(exact);
        id = stream.readLong(exact);
        fromId = stream.readInt(exact);
        // The peer is read using its own tag, and it must be read before the branch below because
        // its type picks which counters follow.
        peer = Location2.read(stream, stream.readInt(exact), exact);
        date = stream.readInt(exact);
        text = stream.readString(exact);
        if ((flags & 0x00000080) != 0) media = TlObject.readObject(stream, stream.readInt(exact), exact);

        // A ChatPeer carries two counts; any other peer carries three dates instead.
        if (peer instanceof ChatPeer) {
            recipientCount = stream.readInt(exact);
            sentCount = stream.readInt(exact);
        } else {
            receiptDate = stream.readInt(exact);
            readDate = stream.readInt(exact);
            playedDate = stream.readInt(exact);
        }

        if ((flags & 0x00000001) != 0) fwdFromId = stream.readInt(exact);
        if ((flags & 0x00000002) != 0) replyToMessageId = stream.readLong(exact);
        // Each entity is prefixed by its own tag. Entries are appended to the existing list, which
        // starts empty on a new object.
        if ((flags & 0x00000004) != 0) {
            int count = stream.readInt(exact);
            for (int i = 0; i < count; i++) {
                int tag = stream.readInt(exact);
                Variant value = Variant.readVariant(stream, tag, exact);
                entities.add(value);
            }
        }
        if ((flags & 0x00000200) != 0) attachPath = stream.readString(exact);
        if ((flags & 0x00000400) != 0) localThumbPath = stream.readString(exact);
        if ((flags & 0x00001000) != 0) mediaPath = stream.readString(exact);
    }

    /**
     * Writes the class tag first so that Message.read can pick this subclass again, then mirrors
     * readFrom. A field whose flag bit is set must be non-null, for example media when 0x80 is
     * set.
     */
    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeInt(flags);
        stream.writeLong(id);
        stream.writeInt(fromId);
        peer.writeTo(stream);
        stream.writeInt(date);
        stream.writeString(text);
        if ((flags & 0x00000080) != 0) media.writeTo(stream);

        if (peer instanceof ChatPeer) {
            stream.writeInt(recipientCount);
            stream.writeInt(sentCount);
        } else {
            stream.writeInt(receiptDate);
            stream.writeInt(readDate);
            stream.writeInt(playedDate);
        }

        if ((flags & 0x00000001) != 0) stream.writeInt(fwdFromId);
        if ((flags & 0x00000002) != 0) stream.writeLong(replyToMessageId);
        if ((flags & 0x00000004) != 0) {
            stream.writeInt(entities.size());
            for (Variant value : entities) {
                value.writeTo(stream);
            }
        }
        if ((flags & 0x00000200) != 0) stream.writeString(attachPath);
        if ((flags & 0x00000400) != 0) stream.writeString(localThumbPath);
        if ((flags & 0x00001000) != 0) stream.writeString(mediaPath);
    }
}
