/*
 * Batch form carrying the same three lists as MessageBatch plus a trailing int count, written and
 * read after the users list.
 */
package messages;

import app.chat.message.Chat;
import app.chat.message.User;
import transport.DataStream;
import protocol.Message;

public class MessageBatchWithCount extends MessageBatch {


    /**
     * Taken from the last int of the body; it is separate from the list sizes, which are not
     * stored.
     */
    public int count;

    @Override
    public void writeTo(DataStream output) {
        output.writeInt(getClassId());
        output.writeInt(messages.size());
        for (Message m : messages) {
            m.writeTo(output);
        }
        output.writeInt(chats.size());
        for (Chat c : chats) {
            c.writeTo(output);
        }
        output.writeInt(users.size());
        for (User u : users) {
            u.writeTo(output);
        }
        output.writeInt(count);
    }

    @Override
    public int getClassId() {
        return 678548789;
    }

    @Override
    public void readFrom(DataStream input, boolean p) {
        // This local count shadows the field while the list sizes are read; the field is set only
        // by the final read.
        int count = input.readInt(p);
        for (int i = 0; i < count; ++i) {
            int constructorId = input.readInt(p);
            Message chatMessage = Message.read(input, constructorId, p);
            messages.add(chatMessage);
        }
        count = input.readInt(p);
        for (int i = 0; i < count; ++i) {
            int constructor = input.readInt(p);
            Chat chat = Chat.read(input, constructor, p);
            chats.add(chat);
        }
        count = input.readInt(p);
        for (int i = 0; i < count; ++i) {
            int constructor = input.readInt(p);
            User user = User.readUser(input, constructor, p);
            this.users.add(user);
        }
        // Must stay last, since writeTo puts count after the users list.
        this.count = input.readInt(p);
    }
}
