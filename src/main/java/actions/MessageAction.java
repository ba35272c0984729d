package actions;

import java.util.ArrayList;

import rpc.RpcObject;
import transport.DataStream;

/**
 * Service action a message carries (group changes, calls, payments). The fields are shared;
 * each kind writes its constructor id and the ones it uses.
 */
public abstract class MessageAction extends RpcObject {

    public int flags;
    public int userId;
    public String title;
    public String oldSubject;
    public String newSubject;
    public ArrayList<Integer> userIds = new ArrayList<>();
    public boolean isVideo;
    public int duration;

    /**
     * Builds the object for a constructor id already read from the stream. An unknown id throws
     * when exception is set, otherwise gives null.
     */
    public static MessageAction read(DataStream stream, int constructor, boolean exception) {
        MessageAction result;
        switch (constructor) {
            case EmptyAction.CLASS_ID:
                result = new EmptyAction();
                break;
            case AdminChanged.CLASS_ID:
                result = new AdminChanged();
                break;
            case GroupCreated.CLASS_ID:
                result = new GroupCreated();
                break;
            case GroupInfoChanged.CLASS_ID:
                result = new GroupInfoChanged();
                break;
            case JoinedByLink.CLASS_ID:
                result = new JoinedByLink();
                break;
            case UsersAdded.CLASS_ID:
                result = new UsersAdded();
                break;
            case UserRemoved.CLASS_ID:
                result = new UserRemoved();
                break;
            case CallMissed.CLASS_ID:
                result = new CallMissed();
                break;
            case UserOnApp.CLASS_ID:
                result = new UserOnApp();
                break;
            case HistoryCleared.CLASS_ID:
                result = new HistoryCleared();
                break;
            case CallEvent.CLASS_ID:
                result = new CallEvent();
                break;
            case MissedCall.CLASS_ID:
                result = new MissedCall();
                break;
            case ContentInfo.CLASS_ID:
                result = new ContentInfo();
                break;
            default:
                if (exception) {
                    throw new RuntimeException("Can't parse MessageAction " + Integer.toHexString(constructor));
                }
                return null;
        }
        result.readFrom(stream, exception);
        return result;
    }
}
