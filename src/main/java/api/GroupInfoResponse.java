package api;

import java.util.ArrayList;

import app.chat.message.Chat;
import app.chat.message.User;
import group.GroupMember;
import rpc.RpcObject;
import transport.DataStream;

/**
 * Preview of a group behind an invite link: its id, creator (flags bit 1), members, the chat and
 * the users it names. group.id and group.data.creator/members give the same values.
 */
public class GroupInfoResponse extends RpcObject {

    public static final int CLASS_ID = 0x3669cc92;

    public long groupId;
    public int flags;
    public GroupMember creatorMember;
    public ArrayList<GroupMember> members = new ArrayList<>();
    public ArrayList<Chat> chats = new ArrayList<>();
    public ArrayList<User> users = new ArrayList<>();

    /**
     * Builds the object for a constructor id already read from the stream. An unknown id throws
     * when exception is set, otherwise gives null.
     */
    public static GroupInfoResponse read(DataStream stream, int constructor, boolean exception) {
        GroupInfoResponse result;
        switch (constructor) {
            case GroupInfoResponse.CLASS_ID:
                result = new GroupInfoResponse();
                break;
            default:
                if (exception) {
                    throw new RuntimeException("Can't parse GroupInfoResponse " + Integer.toHexString(constructor));
                }
                return null;
        }
        result.readFrom(stream, exception);
        return result;
    }

    public final Group group = new Group();

    public class Group {
        public long id;
        public final Data data = new Data();
    }

    public class Data {
        public GroupMember creator;
        public ArrayList<GroupMember> members;
    }

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        groupId = stream.readLong(exception);
        flags = stream.readInt(exception);
        if ((flags & 1) != 0) {
            creatorMember = GroupMember.read(stream, stream.readInt(exception), exception);
        }
        int membersCount = stream.readInt(exception);
        for (int i = 0; i < membersCount; i++) {
            GroupMember item = GroupMember.read(stream, stream.readInt(exception), exception);
            if (item == null) {
                return;
            }
            members.add(item);
        }
        int chatsCount = stream.readInt(exception);
        for (int i = 0; i < chatsCount; i++) {
            Chat item = Chat.read(stream, stream.readInt(exception), exception);
            if (item == null) {
                return;
            }
            chats.add(item);
        }
        int usersCount = stream.readInt(exception);
        for (int i = 0; i < usersCount; i++) {
            User item = User.readUser(stream, stream.readInt(exception), exception);
            if (item == null) {
                return;
            }
            users.add(item);
        }
        group.id = groupId;
        group.data.creator = creatorMember;
        group.data.members = members;
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(CLASS_ID);
        stream.writeLong(groupId);
        stream.writeInt(flags);
        if ((flags & 1) != 0) {
            creatorMember.writeTo(stream);
        }
        stream.writeInt(members.size());
        for (GroupMember item : members) {
            item.writeTo(stream);
        }
        stream.writeInt(chats.size());
        for (Chat item : chats) {
            item.writeTo(stream);
        }
        stream.writeInt(users.size());
        for (User item : users) {
            item.writeTo(stream);
        }
    }
}
