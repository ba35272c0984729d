/*
 * Reply object holding four lists read in a fixed order: users, chats, the Dialog2 entries kept in
 * media, then messages. Each list is a count followed by that many tag-prefixed elements. writeTo
 * emits the counts and elements in the same order after its own class tag, so the two methods must
 * change together.
 */
package protocol;

import java.util.ArrayList;

import app.chat.message.Chat;
import app.chat.message.User;
import messages.Dialog2;
import rpc.RpcObject;
import transport.DataStream;

public class MessageBundle extends RpcObject {
    public static final int TAG = -552949260;

    @Override
    public int getClassId() {
        return TAG;
    }

    /**
     * The caller has read the class tag, so reading starts at the first count. Each element's tag
     * is read here and passed to the matching reader.
     */
    @Override
    public void readFrom(DataStream stream, boolean exact) {
        int count = stream.readInt(exact);
        for (int i = 0; i < count; i++) {
            int tag = stream.readInt(exact);
            users.add(User.readUser(stream, tag, exact));
        }

        count = stream.readInt(exact);
        for (int i = 0; i < count; i++) {
            int tag = stream.readInt(exact);
            chats.add(Chat.readChat(stream, tag, exact));
        }

        count = stream.readInt(exact);
        for (int i = 0; i < count; i++) {
            int tag = stream.readInt(exact);
            media.add(Dialog2.read(stream, tag, exact));
        }

        count = stream.readInt(exact);
        for (int i = 0; i < count; i++) {
            int tag = stream.readInt(exact);
            // With exact false, an unknown message tag makes Message.read return null, and reading
            // stops there without adding it.
            Message object = Message.read(stream, tag, exact);
            if (object == null) {
                // Returning leaves any remaining messages of the list unread in the stream.
                return;
            }
            messages.add(object);
        }
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeInt(users.size());
        for (User value : users) value.writeTo(stream);
        stream.writeInt(chats.size());
        for (Chat value : chats) value.writeTo(stream);
        stream.writeInt(media.size());
        for (Dialog2 value : media) value.writeTo(stream);
        stream.writeInt(messages.size());
        for (Message value : messages) value.writeTo(stream);
    }

    public ArrayList<User> users = new ArrayList<>();
    public ArrayList<Chat> chats = new ArrayList<>();
    /**
     * Holds the Dialog2 values, which are read and written third.
     */
    public ArrayList<Dialog2> media = new ArrayList<>();
    public ArrayList<Message> messages = new ArrayList<>();
}
