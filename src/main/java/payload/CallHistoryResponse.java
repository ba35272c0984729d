package payload;

import java.util.ArrayList;

import app.chat.message.ActiveCall;
import app.chat.message.Chat;
import app.chat.message.User;
import rpc.RpcObject;
import transport.DataStream;

/**
 * A page of the call log with the chats and users it names.
 */
public class CallHistoryResponse extends RpcObject {

    public static final int CLASS_ID = 0x4faca2f9;

    public ArrayList<ActiveCall> calls = new ArrayList<>();
    public ArrayList<Chat> entities = new ArrayList<>();
    public ArrayList<User> users = new ArrayList<>();

    /**
     * Builds the object for a constructor id already read from the stream. An unknown id throws
     * when exception is set, otherwise gives null.
     */
    public static CallHistoryResponse read(DataStream stream, int constructor, boolean exception) {
        CallHistoryResponse result;
        switch (constructor) {
            case CallHistoryResponse.CLASS_ID:
                result = new CallHistoryResponse();
                break;
            default:
                if (exception) {
                    throw new RuntimeException("Can't parse CallHistoryResponse " + Integer.toHexString(constructor));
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

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        int callsCount = stream.readInt(exception);
        for (int i = 0; i < callsCount; i++) {
            ActiveCall item = ActiveCall.read(stream, stream.readInt(exception), exception);
            if (item == null) {
                return;
            }
            calls.add(item);
        }
        int entitiesCount = stream.readInt(exception);
        for (int i = 0; i < entitiesCount; i++) {
            Chat item = Chat.read(stream, stream.readInt(exception), exception);
            if (item == null) {
                return;
            }
            entities.add(item);
        }
        int usersCount = stream.readInt(exception);
        for (int i = 0; i < usersCount; i++) {
            users.add(User.readUser(stream, stream.readInt(exception), exception));
        }
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeInt(calls.size());
        for (ActiveCall item : calls) {
            item.writeTo(stream);
        }
        stream.writeInt(entities.size());
        for (Chat item : entities) {
            item.writeTo(stream);
        }
        stream.writeInt(users.size());
        for (User item : users) {
            item.writeTo(stream);
        }
    }
}
