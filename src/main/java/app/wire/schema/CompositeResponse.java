/*
 * Response holding three lists: chat entries, users and IdListBase entries. Each list is
 * serialized as an int count followed by that many elements, and each element is tagged with its
 * own class id. Reading follows the exact write order, reading each element's class id first and
 * handing it to the matching static reader.
 */
package app.wire.schema;

import app.chat.message.Chat;
import app.chat.message.User;
import transport.DataStream;
import java.util.ArrayList;
import rpc.RpcObject;

public class CompositeResponse extends RpcObject {

    public ArrayList<Chat> entries = new ArrayList<>();

    public ArrayList<User> labels = new ArrayList<>();

    public ArrayList<IdListBase> actions = new ArrayList<>();

    @Override
    public void writeTo(DataStream stream) {

        stream.writeInt(getClassId());

        stream.writeInt(entries.size());

        for (Chat x : entries) {

            x.writeTo(stream);

        }

        stream.writeInt(labels.size());

        for (User x : labels) {

            x.writeTo(stream);

        }

        stream.writeInt(actions.size());

        for (IdListBase x : actions) {

            x.writeTo(stream);

        }

    }

    @Override
    public int getClassId() {

        return -797872860;

    }

    @Override
    public void readFrom(DataStream stream, boolean preserve) {

        // bytes holds an element count, not a byte length, and is reused for each of the three
        // lists. A count of 0, for example, moves straight on to the next list's count.
        int bytes = stream.readInt(preserve);

        for (int i = 0; i < bytes; i++) {

            entries.add(Chat.readChat(stream, stream.readInt(preserve), preserve));

        }

        bytes = stream.readInt(preserve);

        for (int i = 0; i < bytes; i++) {

            labels.add(User.readUser(stream, stream.readInt(preserve), preserve));

        }

        bytes = stream.readInt(preserve);

        for (int i = 0; i < bytes; i++) {

            actions.add(IdListBase.readIdList(stream, stream.readInt(preserve), preserve));

        }

    }

}
