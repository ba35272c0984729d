/*
 * Message batch reply and the factory for its two wire forms: read chooses MessageBatch or
 * MessageBatchWithCount by constructor id, then lets readFrom fill the lists. ChatRequest,
 * SendText, SendMedia, PeerRequest and the history requests hand their replies to read.
 */
package messages;

import java.util.ArrayList;

import app.chat.message.Chat;
import app.chat.message.User;
import transport.DataStream;
import protocol.Message;
import rpc.RpcObject;

/**
 * Three count-prefixed lists: messages, then chats, then users.
 */
public class MessageBatch extends RpcObject {

    public ArrayList<Message> messages = new ArrayList<>();
    public ArrayList<Chat> chats = new ArrayList<>();
    public ArrayList<User> users = new ArrayList<>();

    public static MessageBatch read(DataStream input, int constructorId, boolean p) {

        MessageBatch response;

        switch (constructorId) {
            case 678548789:
                response = new MessageBatchWithCount();
                break;
            case 1019725275:
                response = new MessageBatch();
                break;
            default:
                // Unknown ids are an AssertionError when p is true; otherwise null comes back and
                // no body is read.
                if (p) {
                    throw new AssertionError();
                }
                return null;
        }

        response.readFrom(input, p);

        return response;
    }

    @Override
    public void writeTo(DataStream output) {
        output.writeInt(getClassId());
        // Each list is its size followed by its items, matching the counts readFrom reads; an
        // empty list writes just a zero.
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
    }

    @Override
    public int getClassId() {
        return 1019725275;
    }

    @Override
    public void readFrom(DataStream input, boolean p) {
        // For each item the constructor id is read first and handed to that type's reader, which
        // reads the body; a count of zero leaves the list empty.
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
    }
}
