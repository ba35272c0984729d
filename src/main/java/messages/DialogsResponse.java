/*
 * Reply to GetDialogs, filled only through readFrom: each item in every section is preceded by its
 * constructor id, which picks the concrete type to read, and each dialog and message is logged as
 * it is read.
 */
package messages;

import java.util.ArrayList;

import app.chat.message.Chat;
import app.chat.message.User;
import transport.DataStream;
import app.util.AppLog;
import protocol.Message;
import rpc.RpcObject;

/**
 * The reply holds four count-prefixed sections: dialogs, messages, Chat items, User items.
 */
public class DialogsResponse extends RpcObject {

    public ArrayList<Dialog2> dialogs = new ArrayList<>();
    public ArrayList<Message> messages = new ArrayList<>();
    public ArrayList<Chat> chats = new ArrayList<>();
    public ArrayList<User> users = new ArrayList<>();

    @Override
    public void readFrom(DataStream input, boolean p) {
        // The four counts must be read in this order, since each section follows the last; a count
        // of zero skips the loop and leaves that list empty.
        int count = input.readInt(p);
        for (int i = 0; i < count; ++i) {
            int type = input.readInt(p);
            // With p false an unknown id gives null, which is still added to the list.
            Dialog2 dialog = Dialog2.read(input, type, p);
            AppLog.logMessage("DES " + dialog);
            dialogs.add(dialog);
        }

        count = input.readInt(p);
        AppLog.logMessage("COUNT " + count);
        for (int i = 0; i < count; ++i) {
            int constructorId = input.readInt(p);
            Message chatMessage = Message.read(input, constructorId, p);
            messages.add(chatMessage);
            // messages.get(i) is the item just added, since the list starts empty and grows by one
            // per pass.
            AppLog.logMessage("MESSAGE PO " + i + " " + messages.get(i));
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

    @Override
    public int getClassId() {
        return 2062639100;
    }
}
