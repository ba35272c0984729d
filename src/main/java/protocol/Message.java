/*
 * Abstract base of the message objects. It holds every message field, and read picks the concrete
 * subclass from a class tag and lets that subclass's readFrom fill the fields. Subclasses decide
 * which fields go on the wire: FullMessage writes most fields above ttl, and MessageIdOnly writes
 * only id. Of the fields from ttl on, FullMessage carries only attachPath, localThumbPath and
 * mediaPath, each behind a flag bit.
 */
package protocol;

import java.util.ArrayList;

import actions.MessageAction;
import app.wire.core.Variant;
import net.tl.TlObject;
import payload.Payload;
import peers.Location2;
import rpc.RpcObject;
import transport.DataStream;

public abstract class Message extends RpcObject {
    // Creates the subclass matching the constructor tag and reads its fields.
    public static Message read(DataStream stream, int tag, boolean exact) {
        Message value = null;
        switch (tag) {
            case -1860246090:
                value = new GroupInfoPacket();
                break;
            case 163791547:
                value = new GroupBasePacket();
                break;
            case 540708890:
                value = new GroupExtendedPacket();
                break;
            case FullMessage.TAG:
                value = new FullMessage();
                break;
            case MessageIdOnly.TAG:
                value = new MessageIdOnly();
                break;
        }

        // An unknown tag leaves value null. With exact true this throws AssertionError; with exact
        // false it returns null without reading further, so callers must handle null.
        if (value == null) {
            if (exact) throw new AssertionError();
            return null;
        }

        // The caller has already consumed the tag, so readFrom starts at the subclass's first
        // field.
        value.readFrom(stream, exact);
        return value;
    }

    @Override
    public String toString() {
        // The string covers most fields and prints replyMessage as replyData. It leaves out
        // mediaPath, remotePath and reactions.
        return super.toString() + "{" +
                "id=" + id +
                ", replyToMessageId=" + replyToMessageId +
                ", fromId=" + fromId +
                ", fwdFromId=" + fwdFromId +
                ", peer=" + peer +
                ", date=" + date +
                ", message='" + text + '\'' +
                ", media=" + media +
                ", action=" + action +
                ", flags=" + flags +
                ", receiptDate=" + receiptDate +
                ", readDate=" + readDate +
                ", playedDate=" + playedDate +
                ", recipientCount=" + recipientCount +
                ", sentCount=" + sentCount +
                ", fontIdx=" + fontIdx +
                ", backgroundColor=" + backgroundColor +
                ", views=" + views +
                ", comments=" + comments +
                ", entities=" + entities +
                ", ttl=" + ttl +
                ", sendState=" + sendState +
                ", dialogId=" + dialogId +
                ", localThumbPath='" + localThumbPath + '\'' +
                ", attachPath='" + attachPath + '\'' +
                ", localId=" + localId +
                ", randomId=" + randomId +
                ", reqId=" + reqId +
                ", replyData=" + replyMessage +
                '}';
    }

    /**
     * The key is built from id alone, so id 42 gives thumb_msg_42 and messages sharing an id share
     * a key.
     */
    public String thumbCacheKey() { return "thumb_msg_" + id; }

    public long id;
    public long replyToMessageId;
    public int fromId;
    public int fwdFromId;
    public Location2 peer;
    public int date;
    public String text;
    public TlObject media;
    public MessageAction action;
    /**
     * Bit mask that FullMessage reads to decide which optional fields are present.
     */
    public int flags;
    public int receiptDate;
    public int readDate;
    public int playedDate;
    public int recipientCount;
    public int sentCount;
    public int fontIdx;
    public int backgroundColor;
    public int views;
    public int comments;
    /**
     * Both lists start empty and are filled by appending.
     */
    public ArrayList<Variant> entities = new ArrayList<>();
    public ArrayList<Payload> reactions = new ArrayList<>();

    public int ttl;
    public int sendState;
    public long dialogId;
    public String localThumbPath;
    public String attachPath;
    public String mediaPath;
    public String remotePath;
    public long localId;
    public long randomId;
    public int reqId;
    public Message replyMessage;
}
