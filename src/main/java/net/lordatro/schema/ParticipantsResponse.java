package net.lordatro.schema;

import java.util.ArrayList;

import app.chat.message.User;
import rpc.RpcObject;
import transport.DataStream;

/**
 * A list of room participants with the users they name.
 */
public class ParticipantsResponse extends RpcObject {

    public static final int CLASS_ID = 0xb775cdec;

    public ArrayList<Participant> participants = new ArrayList<>();
    public ArrayList<User> users = new ArrayList<>();

    /**
     * Builds the object for a constructor id already read from the stream. An unknown id throws
     * when exception is set, otherwise gives null.
     */
    public static ParticipantsResponse read(DataStream stream, int constructor, boolean exception) {
        ParticipantsResponse result;
        switch (constructor) {
            case ParticipantsResponse.CLASS_ID:
                result = new ParticipantsResponse();
                break;
            default:
                if (exception) {
                    throw new RuntimeException("Can't parse ParticipantsResponse " + Integer.toHexString(constructor));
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
        int participantsCount = stream.readInt(exception);
        for (int i = 0; i < participantsCount; i++) {
            Participant item = Participant.read(stream, stream.readInt(exception), exception);
            if (item == null) {
                return;
            }
            participants.add(item);
        }
        int usersCount = stream.readInt(exception);
        for (int i = 0; i < usersCount; i++) {
            User item = User.readUser(stream, stream.readInt(exception), exception);
            if (item == null) {
                return;
            }
            users.add(item);
        }
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeInt(participants.size());
        for (Participant item : participants) {
            item.writeTo(stream);
        }
        stream.writeInt(users.size());
        for (User item : users) {
            item.writeTo(stream);
        }
    }
}
