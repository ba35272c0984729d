package app.chat.message;

import app.session.ChatManager;
import app.settings.AppPreferences;
import rpc.RpcObject;
import transport.DataStream;

/**
 * A call in the call log: who called whom, when, for how long, whether with video, and the
 * position (offset) to ask the next page from.
 */
public class ActiveCall extends RpcObject {

    public static final int CLASS_ID = 0x9670d274;

    public long id;
    public int callerId;
    public int calleeId;
    public int date;
    public int duration;
    public boolean video;
    public int offset;

    /**
     * Builds the object for a constructor id already read from the stream. An unknown id throws
     * when exception is set, otherwise gives null.
     */
    public static ActiveCall read(DataStream stream, int constructor, boolean exception) {
        ActiveCall result;
        switch (constructor) {
            case ActiveCall.CLASS_ID:
                result = new ActiveCall();
                break;
            default:
                if (exception) {
                    throw new RuntimeException("Can't parse ActiveCall " + Integer.toHexString(constructor));
                }
                return null;
        }
        result.readFrom(stream, exception);
        return result;
    }

    private User getOther() {
        User self = AppPreferences.getInstance().getCurrentUser();
        int other = self != null && callerId == self.id ? calleeId : callerId;
        return ChatManager.getInstance().getUser(other);
    }

    public String getTitle() {
        User user = getOther();
        return user == null ? "" : user.getDisplayName();
    }

    public String getAvatarUrl() {
        User user = getOther();
        return user == null ? null : user.getPictureUrl();
    }

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        id = stream.readLong(exception);
        callerId = stream.readInt(exception);
        calleeId = stream.readInt(exception);
        date = stream.readInt(exception);
        duration = stream.readInt(exception);
        video = stream.readBool(exception);
        offset = stream.readInt(exception);
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeLong(id);
        stream.writeInt(callerId);
        stream.writeInt(calleeId);
        stream.writeInt(date);
        stream.writeInt(duration);
        stream.writeBool(video);
        stream.writeInt(offset);
    }
}
