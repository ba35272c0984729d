/*
 * The base Message type together with its factory by class id. The wire form is three counted
 * lists, each element carrying its own class id, followed by level and version. Subclasses
 * override the body.
 */
package app.wire2;

import app.chat.message.Chat;
import app.chat.message.User;
import app.wire.core.Variant;
import java.util.ArrayList;
import net.tl.TlObject;
import meta.Metadata;
import rpc.RpcObject;
import transport.DataStream;

public class Message extends RpcObject {
    public int level;
    public int kind;
    public int count;
    public String text;
    public long id;
    public int flags;
    public long offset;
    public long ownerId;
    public Metadata metadata;
    public Update update;
    public Update parent;
    public int total;
    public long startId;
    public long endId;
    /**
     * These lists start empty and readFrom appends to them; attachments and the scalar fields
     * other than level and version are not touched by writeTo or readFrom.
     */
    public ArrayList<Update> children = new ArrayList<>();
    public ArrayList<User> inlines = new ArrayList<>();
    public ArrayList<Chat> entities = new ArrayList<>();
    public ArrayList<Variant> attachments = new ArrayList<>();
    public int version;
    public int state;
    public int mode;
    public int rank;
    public int slot;
    public int span;
    public int gap;
    public int width;
    public int height;
    public long startTime;
    public long endTime;
    public long timestamp;
    public String label;
    public TlObject style;


    /**
     * Builds the type that matches a class id the caller has already read, then reads that type's
     * body. An unknown id throws when exception is set and returns null otherwise.
     */
    public static Message create(DataStream stream, int id, boolean exception){
        Message message;
        switch (id){
            case 0xc43d3196: message = new EmptyMessage(); break;
            case 0x9233b04f: message = new UpdateEnvelope(); break;
            case 0x0caa0d7a: message = new UpdateRoomMessage(); break;
            case 0x3a2df60c: message = new UpdateMessageBundle(); break;
            case 0x3b154f90: message = new UpdateChannelMessage(); break;
            // This id is the same as Message's own getClassId, so a plain Message written by
            // writeTo can be read back through create.
            case 0x55ef9fec: message = new Message(); break;
            default:
                if(exception) throw new AssertionError();
                return null;
        }
        message.readFrom(stream, exception);
        return message;
    }

    @Override
    public void writeTo(DataStream stream) {
        // The order here must match readFrom: children, inlines, entities, level, version. Each
        // element's writeTo is expected to write its own class id first, because readFrom reads an
        // id before each element.
        stream.writeInt(getClassId());
        stream.writeInt(children.size());
        for(final Update obj: children){
            obj.writeTo(stream);
        }

        stream.writeInt(inlines.size());
        for(final User obj: inlines){
            obj.writeTo(stream);
        }

        stream.writeInt(entities.size());
        for(final Chat obj: entities){
            obj.writeTo(stream);
        }

        stream.writeInt(level);

        stream.writeInt(version);
    }

    @Override
    public int getClassId() {
        return 0x55ef9fec;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        int size = stream.readInt(exception);
        for(int i = 0; i < size; i++) {
            // Each element's class id is read here and handed to its type's factory, which then
            // reads the body.
            children.add(Update.readUpdate(stream, stream.readInt(exception), exception));
        }

        size = stream.readInt(exception);
        for(int i = 0; i < size; i++) {
            inlines.add(User.readUser(stream, stream.readInt(exception), exception));
        }

        size = stream.readInt(exception);
        for(int i = 0; i < size; i++) {
            entities.add(Chat.readChat(stream, stream.readInt(exception), exception));
        }

        level = stream.readInt(exception);
        version = stream.readInt(exception);
    }
}
