/*
 * Reads and writes a message body whose optional fields are gated by bits of flags; writeBody and
 * readBody must keep exactly the same order, and GroupExtendedPacket reuses and extends both.
 * writeTo writes the class id but readFrom does not read it, so the caller consumes it before
 * dispatching here. isExpired compares the stored date with the server clock.
 */
package protocol;

import transport.DataStream;
import peers.Location2;
import app.wire.core.Variant;
import net.tl.TlObject;
import sessionmanager.NetworkManager;

public class GroupBasePacket extends Message {

    protected void writeBody(DataStream out) {
        out.writeInt(this.flags);
        out.writeLong(this.id);
        out.writeInt(this.fromId);
        out.writeInt(date);
        out.writeString(text);
        peer.writeTo(out);
        // Bit 128 selects media; without it, font index and background color take its place, so
        // exactly one of the two forms is present.
        if ((flags & 128) != 0) {
            media.writeTo(out);
        } else {
            out.writeInt(fontIdx);
            out.writeInt(backgroundColor);
        }
        if ((flags & 1) != 0) {
            out.writeInt(this.fwdFromId);
        }
        if ((flags & 4) != 0) {
            out.writeInt(entities.size());
            for (Variant item : entities) {
                item.writeTo(out);
            }
        }
        // views and comments are always present, between the optional entity list and the optional
        // paths gated by bits 512, 1024 and 4096.
        out.writeInt(views);
        out.writeInt(comments);
        if ((flags & 512) != 0) {
            out.writeString(attachPath);
        }
        if ((flags & 1024) != 0) {
            out.writeString(localThumbPath);
        }
        if ((flags & 4096) != 0) {
            out.writeString(mediaPath);
        }
    }

    @Override
    public void writeTo(DataStream out) {
        out.writeInt(getClassId());
        writeBody(out);
    }

    @Override
    public int getClassId() {
        return 163791547;
    }

    @Override
    public void readFrom(DataStream stream, boolean isMainThread) {
        readBody(stream, isMainThread);
    }

    public boolean isExpired() {
        // True once getServerTimeNow minus date reaches 24 * 3600 = 86400 in the same units; e.g.
        // date 1000 counts as expired from 87400 on.
        return NetworkManager.getInstance().getServerTimeNow() - this.date >= 24 * 3600;
    }

    /** A story past its lifetime: replies quoting it show it as gone and the cache drops it. */
    public boolean isGhost() {
        return isExpired();
    }

    protected void readBody(DataStream stream, boolean isMainThread) {
        this.flags = stream.readInt(isMainThread);
        this.id = stream.readLong(isMainThread);
        this.fromId = stream.readInt(isMainThread);
        this.date = stream.readInt(isMainThread);
        this.text = stream.readString(isMainThread);
        // Nested objects are read as a class id followed by their body, matching how their writeTo
        // emits them.
        this.peer = Location2.read(stream, stream.readInt(isMainThread), isMainThread);
        if ((flags & 128) != 0) {
            this.media = TlObject.readObject(stream, stream.readInt(isMainThread), isMainThread);
        } else {
            this.fontIdx = stream.readInt(isMainThread);
            this.backgroundColor = stream.readInt(isMainThread);
        }
        if ((flags & 1) != 0) {
            this.fwdFromId = stream.readInt(isMainThread);
        }
        if ((flags & 4) != 0) {
            int len = stream.readInt(isMainThread);
            for (int i = 0; i < len; i++) {
                // Entries are appended to the existing list, so entities must already exist, and a
                // reused instance keeps its earlier entries.
                this.entities.add(Variant.readVariant(stream, stream.readInt(isMainThread), isMainThread));
            }
        }
        this.views = stream.readInt(isMainThread);
        this.comments = stream.readInt(isMainThread);
        if ((flags & 512) != 0) {
            this.attachPath = stream.readString(isMainThread);
        }
        if ((flags & 1024) != 0) {
            this.localThumbPath = stream.readString(isMainThread);
        }
        if ((flags & 4096) != 0) {
            this.mediaPath = stream.readString(isMainThread);
        }
    }
}
