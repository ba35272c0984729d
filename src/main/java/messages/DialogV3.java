/*
 * Dialog form that appends mentionUnreadCount, then readInboxMaxId and readOutboxMaxId, after the
 * shared fields.
 */
package messages;

import transport.DataStream;

public class DialogV3 extends Dialog2 {



    @Override
    public void writeTo(DataStream output) {

        output.writeInt(getClassId());
        writeBase(output);

        // The extra fields go out as int, long, long; readFrom reads them back in this same order.
        output.writeInt(mentionUnreadCount);
        output.writeLong(readInboxMaxId);
        output.writeLong(readOutboxMaxId);
    }

    @Override
    public int getClassId() {
        return 1855583965;
    }

    @Override
    public String toString() {
        return "DialogV3{" +
                "peer=" + peer +
                ", lastMId=" + lastMessageId +
                ", unreadCount=" + unreadCount +
                ", mentionUnreadCount=" + mentionUnreadCount +
                ", readIbMaxId=" + readInboxMaxId +
                ", readObMaxId=" + readOutboxMaxId +
                ", notifySettings=" + notifySettings +
                ", id=" + id +
                "}";
    }

    @Override
    public void readFrom(DataStream input, boolean p) {
        // Shared fields come first here too; swapping the two long reads would silently exchange
        // the inbox and outbox ids.
        readBase(input, p);
        this.mentionUnreadCount = input.readInt(p);
        this.readInboxMaxId = input.readLong(p);
        this.readOutboxMaxId = input.readLong(p);
    }

}
