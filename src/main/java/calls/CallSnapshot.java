package calls;

import java.util.ArrayList;

import group.GroupMember;

/**
 * What is known of a chat's live room at one moment: the chat and room ids, the group's invite
 * hash (name) and flags, and the members the room's chat lists.
 */
public class CallSnapshot {

    /** The members of the room's chat: everyone, the own entry and the owner's entry. */
    public static class Group {
        public ArrayList<GroupMember> members = new ArrayList<>();
        public GroupMember selfMember;
        public GroupMember owner;
    }

    public long id;
    public long chatId;
    public long roomId;
    public String name;
    public int flags;
    public Group group;

    public CallSnapshot() {
    }

    public CallSnapshot(long chatId) {
        this.id = chatId;
        this.chatId = chatId;
        this.roomId = chatId;
    }
}
