package app.wire2;

import app.chat.message.Chat;
import app.chat.message.User;
import java.util.ArrayList;
import protocol.Message;
import rpc.RpcObject;
import transport.DataStream;

/**
 * Base layout is four count-prefixed lists followed by a Stats object. The subclasses built by
 * createUpdate replace it with their own layouts.
 */
public class Update2 extends RpcObject {
    public ArrayList<Message> messages = new ArrayList<>();
    public ArrayList<Update> updates = new ArrayList<>();
    public ArrayList<Chat> chats = new ArrayList<>();
    public ArrayList<User> users = new ArrayList<>();
    public Stats header;

    /**
     * The id has already been taken off the stream, and readFrom reads only the body. An unknown
     * id throws when exception is true and yields null when it is false.
     */
    public static Update2 createUpdate(DataStream stream, int id, boolean exception){
        Update2 update;
        switch (id){
            case 0x2ef21a9d: update = new TimedUpdate(); break;
            case 0xb4902e6a: update = new CountedUpdate(); break;
            case 0xe1f96b0b: update = new PlainUpdate(); break;
            case 0x55bbeb6a: update = new Update2(); break;
            default:
                if(exception) throw new AssertionError();
                return null;
        }
        update.readFrom(stream, exception);
        return update;
    }

    /**
     * Lists are read in the order messages, updates, chats, users. Each element is preceded by its
     * own class id.
     */
    @Override
    public void readFrom(DataStream stream, boolean exception) {
        int size = stream.readInt(exception);
        for(int i = 0; i < size; i++) {
            messages.add(Message.read(stream, stream.readInt(exception), exception));
        }

        size = stream.readInt(exception);
        for(int i = 0; i < size; i++) {
            updates.add(Update.readUpdate(stream, stream.readInt(exception), exception));
        }

        size = stream.readInt(exception);
        for(int i = 0; i < size; i++) {
            chats.add(Chat.readChat(stream, stream.readInt(exception), exception));
        }

        size = stream.readInt(exception);
        for(int i = 0; i < size; i++) {
            users.add(User.readUser(stream, stream.readInt(exception), exception));
        }

        // header stays null if createStats does not recognise the id and exception is false.
        header = Stats.createStats(stream, stream.readInt(exception), exception);
    }

    @Override
    public int getClassId() {
        return 0x55bbeb6a;
    }
}
