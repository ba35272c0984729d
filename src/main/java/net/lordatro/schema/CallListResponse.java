package net.lordatro.schema;

import app.chat.message.User;
import rpc.RpcObject;
import transport.DataStream;

import java.util.ArrayList;

public class CallListResponse extends RpcObject {
    public CallInfo header;
    public String cursor;
    public ArrayList<Participant> calls = new ArrayList<>();
    public ArrayList<User> entries = new ArrayList<>();

    /**
     * Only one constructor id is accepted; any other returns null, or throws AssertionError when exception
     * is true.
     */
    public static CallListResponse read(DataStream dataStream, int constructor, boolean exception) {
        if (constructor == -762851971) {
            CallListResponse callListResponse = new CallListResponse();
            callListResponse.readFrom(dataStream, exception);
            return callListResponse;
        } else if (!exception) {
            return null;
        } else {
            throw new AssertionError();
        }
    }

    @Override
    public void writeTo(DataStream dataStream) {
        dataStream.writeInt(getClassId());
        // Fields go out in the order readFrom reads them: header, calls, cursor, entries.
        this.header.writeTo(dataStream);
        int callCount = this.calls.size();
        dataStream.writeInt(callCount);
        for (int i = 0; i < callCount; i++) {
            this.calls.get(i).writeTo(dataStream);
        }
        dataStream.writeString(this.cursor);
        int entryCount = this.entries.size();
        dataStream.writeInt(entryCount);
        for (int i = 0; i < entryCount; i++) {
            this.entries.get(i).writeTo(dataStream);
        }
    }

    @Override
    public int getClassId() {
        return -762851971;
    }

    @Override
    public void readFrom(DataStream dataStream, boolean exception) {
        // header is null when CallInfo.read meets an unknown id with exception false.
        this.header = CallInfo.read(dataStream, dataStream.readInt(exception), exception);
        int callCount = dataStream.readInt(exception);
        for (int i = 0; i < callCount; i++) {
            Participant call = Participant.read(dataStream, dataStream.readInt(exception), exception);
            // A null element means an unknown id with exception false; reading stops here, leaving cursor
            // and entries unread and the stream inside this object.
            if (call == null) {
                return;
            }
            this.calls.add(call);
        }
        this.cursor = dataStream.readString(exception);
        int entryCount = dataStream.readInt(exception);
        for (int i = 0; i < entryCount; i++) {
            User user = User.readUser(dataStream, dataStream.readInt(exception), exception);
            if (user == null) {
                return;
            }
            this.entries.add(user);
        }
    }
}
