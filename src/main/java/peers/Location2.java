package peers;

import rpc.RpcObject;
import transport.DataStream;

/**
 * Reference to the other side of a conversation: a user (ContactKey, UserPeer) or a group chat
 * (ChatPeer). Written as its constructor id and the one id it carries.
 */
public abstract class Location2 extends RpcObject {

    public int userId;
    public long chatId;
    public long peerId;
    public long id;

    /**
     * Builds the peer for a constructor id already read from the stream. An unknown id throws when
     * exception is set, otherwise gives null.
     */
    public static Location2 read(DataStream stream, int constructor, boolean exception) {
        Location2 result;
        switch (constructor) {
            case ContactKey.CLASS_ID:
                result = new ContactKey();
                break;
            case ChatPeer.CLASS_ID:
                result = new ChatPeer();
                break;
            case UserPeer.CLASS_ID:
                result = new UserPeer();
                break;
            default:
                if (exception) {
                    throw new RuntimeException("Can't parse peer " + Integer.toHexString(constructor));
                }
                return null;
        }
        result.readFrom(stream, exception);
        return result;
    }
}
