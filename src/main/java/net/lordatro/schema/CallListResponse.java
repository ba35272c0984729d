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
     * Only one constructor id is accepted; any other returns null, or throws AssertionError when z
     * is true.
     */
    public static CallListResponse read(DataStream dataStream, int i, boolean z) {
        if (i == -762851971) {
            CallListResponse callListResponse = new CallListResponse();
            callListResponse.readFrom(dataStream, z);
            return callListResponse;
        } else if (!z) {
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
        int size = this.calls.size();
        dataStream.writeInt(size);
        for (int i = 0; i < size; i++) {
            this.calls.get(i).writeTo(dataStream);
        }
        dataStream.writeString(this.cursor);
        int size2 = this.entries.size();
        dataStream.writeInt(size2);
        for (int i2 = 0; i2 < size2; i2++) {
            this.entries.get(i2).writeTo(dataStream);
        }
    }

    @Override
    public int getClassId() {
        return -762851971;
    }

    @Override
    public void readFrom(DataStream dataStream, boolean z) {
        // header is null when CallInfo.read meets an unknown id with z false.
        this.header = CallInfo.read(dataStream, dataStream.readInt(z), z);
        int readInt = dataStream.readInt(z);
        for (int i = 0; i < readInt; i++) {
            Participant read = Participant.read(dataStream, dataStream.readInt(z), z);
            // A null element means an unknown id with z false; reading stops here, leaving cursor
            // and entries unread and the stream inside this object.
            if (read == null) {
                return;
            }
            this.calls.add(read);
        }
        this.cursor = dataStream.readString(z);
        int readInt2 = dataStream.readInt(z);
        for (int i2 = 0; i2 < readInt2; i2++) {
            User createUser = User.readUser(dataStream, dataStream.readInt(z), z);
            if (createUser == null) {
                return;
            }
            this.entries.add(createUser);
        }
    }
}
