/*
 * Message variant with a fixed header of rank, endTime, slot, label, offset, span and level.
 * Optional parts follow, selected by bits of rank: bit 0 adds gap, bit 1 timestamp, bit 2 an
 * attachment list, and bit 11 width and height. writeTo and readFrom test the same bits in the
 * same order. rank must therefore match the optional fields that are present before writing.
 */
package app.wire2;

import java.util.ArrayList;
import app.wire.core.Variant;
import transport.DataStream;

public class UpdateChannelMessage extends Message {
    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeInt(rank);
        stream.writeLong(endTime);
        stream.writeInt(slot);
        stream.writeString(label);
        stream.writeLong(offset);
        stream.writeInt(span);
        stream.writeInt(level);
        // For example, rank 5 sets bits 0 and 2, so gap and the attachment list are written but
        // neither timestamp nor width and height.
        if ((rank & 1) != 0) {
            stream.writeInt(gap);
        }
        if ((rank & 2) != 0) {
            stream.writeLong(timestamp);
        }
        if ((rank & 4) != 0) {
            stream.writeInt(attachments.size());
            for (Variant item : attachments) {
                item.writeTo(stream);
            }
        }
        if ((rank & 2048) != 0) {
            stream.writeInt(width);
            stream.writeInt(height);
        }
    }

    @Override
    public int getClassId() {
        return 991252368;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        rank = stream.readInt(exception);
        endTime = stream.readLong(exception);
        slot = stream.readInt(exception);
        label = stream.readString(exception);
        offset = stream.readLong(exception);
        span = stream.readInt(exception);
        level = stream.readInt(exception);
        if ((rank & 1) != 0) {
            gap = stream.readInt(exception);
        }
        if ((rank & 2) != 0) {
            timestamp = stream.readLong(exception);
        }
        if ((rank & 4) != 0) {
            int size = stream.readInt(exception);
            // The list is replaced on read, so earlier attachments are dropped. When bit 2 is
            // clear, the field keeps whatever it already held.
            attachments = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                attachments.add(Variant.readVariant(stream, stream.readInt(exception), exception));
            }
        }
        if ((rank & 2048) != 0) {
            width = stream.readInt(exception);
            height = stream.readInt(exception);
        }
    }
}
