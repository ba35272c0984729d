/*
 * Dialog form that adds mentionUnreadCount after the shared fields, both when writing and when
 * reading.
 */
package messages;

import transport.DataStream;

public class DialogV2 extends Dialog2 {



    @Override
    public void writeTo(DataStream output) {
        output.writeInt(getClassId());
        writeBase(output);
        output.writeInt(mentionUnreadCount);
    }

    @Override
    public int getClassId() {
        return 429835851;
    }

    @Override
    public String toString() {
        return "DialogV2{" +
                "peer=" + peer +
                ", lastMId=" + lastMessageId +
                ", unreadCount=" + unreadCount +
                ", mentionUnreadCount=" + mentionUnreadCount +
                ", notifySettings=" + notifySettings +
                ", id=" + id +
                "}";
    }

    @Override
    public void readFrom(DataStream input, boolean p) {
        // Shared fields are read first because mentionUnreadCount sits after them on the wire,
        // matching writeTo.
        readBase(input, p);
        this.mentionUnreadCount = input.readInt(p);
    }
}
