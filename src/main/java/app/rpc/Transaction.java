package app.rpc;

import rpc.RpcObject;
import transport.DataStream;

/**
 * A payment: the other party (chatId, username), the amount (in XAF), when it was sent
 * (sentDate) and how many seconds it stays open after that (status), when it was settled
 * (settledDate) and the payment method (contact).
 */
public class Transaction extends RpcObject {

    public int flags;
    public long id;
    public int chatId;
    public String username;
    public double amount;
    public int sentDate;
    public int status;
    public int settledDate;
    public PersonInfo contact;
    public boolean isMuted;
    public boolean isOnline;
    public boolean isVerified;
    public boolean isArchived;
    public boolean isBot;
    public boolean isHidden;
    public boolean isOutgoing;
    public boolean isDeleted;
    public boolean hasPhoto;

    public static final int CLASS_ID = 0x65a75902;

    /**
     * Builds the object for a constructor id already read from the stream. An unknown id throws
     * when exception is set, otherwise gives null.
     */
    public static Transaction read(DataStream stream, int constructor, boolean exception) {
        Transaction result;
        switch (constructor) {
            case Transaction.CLASS_ID:
                result = new Transaction();
                break;
            default:
                if (exception) {
                    throw new RuntimeException("Can't parse Transaction " + Integer.toHexString(constructor));
                }
                return null;
        }
        result.readFrom(stream, exception);
        return result;
    }

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    /**
     * The booleans travel in flags, in this order from bit 1: isMuted, isOnline, isVerified, isArchived, isBot, isHidden, isOutgoing, isDeleted, hasPhoto.
     */
    @Override
    public void readFrom(DataStream stream, boolean exception) {
        flags = stream.readInt(exception);
        id = stream.readLong(exception);
        chatId = stream.readInt(exception);
        username = stream.readString(exception);
        amount = stream.readDouble(exception);
        sentDate = stream.readInt(exception);
        status = stream.readInt(exception);
        settledDate = stream.readInt(exception);
        contact = PersonInfo.deserialize(stream, stream.readInt(exception), exception);
        isMuted = (flags & 1) != 0;
        isOnline = (flags & 2) != 0;
        isVerified = (flags & 4) != 0;
        isArchived = (flags & 8) != 0;
        isBot = (flags & 16) != 0;
        isHidden = (flags & 32) != 0;
        isOutgoing = (flags & 64) != 0;
        isDeleted = (flags & 128) != 0;
        hasPhoto = (flags & 256) != 0;
    }

    @Override
    public void writeTo(DataStream stream) {
        flags = (isMuted ? 1 : 0)
                | (isOnline ? 2 : 0)
                | (isVerified ? 4 : 0)
                | (isArchived ? 8 : 0)
                | (isBot ? 16 : 0)
                | (isHidden ? 32 : 0)
                | (isOutgoing ? 64 : 0)
                | (isDeleted ? 128 : 0)
                | (hasPhoto ? 256 : 0);
        stream.writeInt(CLASS_ID);
        stream.writeInt(flags);
        stream.writeLong(id);
        stream.writeInt(chatId);
        stream.writeString(username);
        stream.writeDouble(amount);
        stream.writeInt(sentDate);
        stream.writeInt(status);
        stream.writeInt(settledDate);
        contact.writeTo(stream);
    }
}
