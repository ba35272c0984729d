package app.chat.message;

import java.util.ArrayList;

import android.util.LongSparseArray;
import android.util.SparseArray;

import com.cyvevo.ondjoss.widget.BadgeDrawable;

import net.lordatro.schema.CallInfo;
import net.lordatro.schema.CallListResponse;
import net.lordatro.schema.Participant;
import rpc.RpcObject;
import transport.DataStream;

/**
 * A group chat. flags says what the user may do in it and which optional fields follow:
 * 1 creator, 2 admin, 4 left, 8 removed, 16 kicked, 32 can manage, 64 verified, 128 verification
 * shown, 256 deactivated, 512 picture (pictureDC, pictureName), 1024 topic, 2048 live room.
 * permissions are the members' default rights (the group edit's: 1 send messages, 2 files, 4
 * location, 8 contacts); restrictions the limits put on this user (1 no writing, 2 no media, 4 no
 * stickers, 8 no polls), 16 only admins see the member list.
 */
public class Chat extends RpcObject {

    public static final int CLASS_ID = 0xc5af5d94;

    public long id;
    public int flags;
    public String title;
    public String name;
    public String topic;
    public int type;
    public int memberCount;
    public int ttl;
    public int capabilities;
    public int restrictions;
    public int permissions;
    public int pictureDC;
    public String pictureName;
    public int iconOption;
    public int color;
    public int colorIndex;
    public int avatarColor;
    public int avatarKey;
    public boolean creator;
    public boolean admin;
    public boolean left;
    public boolean removed;
    public boolean kicked;
    public boolean canManage;
    public boolean verified;
    public boolean verificationVisible;
    /** Kept on this device only: the chat sits at the top of the chat list. */
    public boolean pinned;

    public static Chat read(DataStream stream, int constructor, boolean exception) {
        if (constructor != CLASS_ID) {
            if (exception) {
                throw new RuntimeException("Can't parse chat " + Integer.toHexString(constructor));
            }
            return null;
        }
        Chat chat = new Chat();
        chat.readFrom(stream, exception);
        return chat;
    }

    public static Chat readChat(DataStream stream, int constructor, boolean exception) {
        return read(stream, constructor, exception);
    }

    public static boolean isNotMember(Chat chat) {
        return chat.left || chat.removed || chat.kicked;
    }

    public static boolean isDeactivated(Chat chat) {
        return (chat.flags & 256) != 0;
    }

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        flags = stream.readInt(exception);
        id = stream.readLong(exception);
        title = stream.readString(exception);
        name = title;
        type = stream.readInt(exception);
        memberCount = stream.readInt(exception);
        ttl = stream.readInt(exception);
        capabilities = stream.readInt(exception);
        restrictions = stream.readInt(exception);
        permissions = stream.readInt(exception);
        color = stream.readInt(exception);
        iconOption = stream.readInt(exception);
        if ((flags & 512) != 0) {
            pictureDC = stream.readInt(exception);
            pictureName = stream.readString(exception);
        }
        if ((flags & 1024) != 0) {
            topic = stream.readString(exception);
        }
        creator = (flags & 1) != 0;
        admin = (flags & 2) != 0;
        left = (flags & 4) != 0;
        removed = (flags & 8) != 0;
        kicked = (flags & 16) != 0;
        canManage = (flags & 32) != 0;
        verified = (flags & 64) != 0;
        verificationVisible = (flags & 128) != 0;
        colorIndex = (int) (Math.abs(id) % 7);
        avatarColor = color;
        avatarKey = colorIndex;
    }

    @Override
    public void writeTo(DataStream stream) {
        flags = (flags & ~255) | (creator ? 1 : 0) | (admin ? 2 : 0) | (left ? 4 : 0) | (removed ? 8 : 0)
                | (kicked ? 16 : 0) | (canManage ? 32 : 0) | (verified ? 64 : 0) | (verificationVisible ? 128 : 0);
        stream.writeInt(CLASS_ID);
        stream.writeInt(flags);
        stream.writeLong(id);
        stream.writeString(title != null ? title : name);
        stream.writeInt(type);
        stream.writeInt(memberCount);
        stream.writeInt(ttl);
        stream.writeInt(capabilities);
        stream.writeInt(restrictions);
        stream.writeInt(permissions);
        stream.writeInt(color);
        stream.writeInt(iconOption);
        if ((flags & 512) != 0) {
            stream.writeInt(pictureDC);
            stream.writeString(pictureName);
        }
        if ((flags & 1024) != 0) {
            stream.writeString(topic);
        }
    }

    public String getTopic() {
        return topic;
    }

    public String getPictureUrl() {
        return BadgeDrawable.toImageUrl(pictureName, pictureDC);
    }

    public String getPhotoUrl() {
        return getPictureUrl();
    }

    public boolean isCreator() {
        return creator;
    }

    public boolean isAdmin() {
        return creator || admin;
    }

    private boolean allows(int restriction) {
        return isAdmin() || ((restrictions & restriction) == 0 && (permissions & restriction) != 0);
    }

    public boolean canWrite() {
        return !isNotMember(this) && allows(1);
    }

    public boolean canSendMedia() {
        return canWrite() && allows(2);
    }

    public boolean canSendStickers() {
        return canWrite() && (isAdmin() || (restrictions & 4) == 0);
    }

    public boolean canSendPolls() {
        return canWrite() && (isAdmin() || (restrictions & 8) == 0);
    }

    public boolean isAllowedForMembers() {
        return (restrictions & 16) == 0;
    }

    public boolean canManageCall() {
        return isAdmin() || canManage;
    }

    /**
     * The live room running in a chat, as the chat bar shows it.
     */
    public static class GroupCall {
        public long chatId;
        public CallInfo info;
    }

    /**
     * State of the live room the user is in: its info, the participants by user id and by audio
     * source, and the speaker, listener, raised-hand and invited lists the room screen shows.
     */
    public static class CallStateListener {
        public long id;
        public long chatId;
        public GroupCall call;
        public CallInfo callInfo;
        public String inviteLink;
        public boolean loadingMore;
        public boolean allLoaded;
        public String nextCursor;
        public SparseArray<Participant> participants = new SparseArray<>();
        public SparseArray<Participant> participantsById = participants;
        public LongSparseArray<Participant> participantsByAudioId = new LongSparseArray<>();
        public ArrayList<Participant> allParticipants = new ArrayList<>();
        public ArrayList<Participant> speakers = new ArrayList<>();
        public ArrayList<Participant> listeners = new ArrayList<>();
        public ArrayList<Participant> raisedHands = new ArrayList<>();
        public ArrayList<Integer> invitedParticipants = new ArrayList<>();

        public long getChatId() {
            return chatId;
        }

        public String getTitle() {
            return callInfo == null ? null : callInfo.title;
        }

        public String getPinnedText() {
            return callInfo == null ? null : callInfo.pinnedText;
        }

        /**
         * Takes a room's first page: its info and participants, sorted into the lists.
         */
        public void set(long chatId, CallListResponse response) {
            this.chatId = chatId;
            callInfo = response.header;
            nextCursor = response.cursor;
            participants.clear();
            allParticipants.clear();
            speakers.clear();
            listeners.clear();
            raisedHands.clear();
            addParticipants(response.calls);
            allLoaded = response.cursor == null || response.cursor.isEmpty();
        }

        public void addParticipants(ArrayList<Participant> list) {
            for (Participant participant : list) {
                if (participants.get(participant.userId) != null) {
                    continue;
                }
                participants.put(participant.userId, participant);
                allParticipants.add(participant);
                if (participant.canSpeak) {
                    speakers.add(participant);
                } else {
                    listeners.add(participant);
                }
                if (participant.handRaised) {
                    raisedHands.add(participant);
                }
            }
        }

        /**
         * Marks the next page as wanted; the room controller fetches it from nextCursor and hands
         * it to addParticipants.
         */
        public void loadMore(boolean reset) {
            if (reset) {
                allLoaded = false;
            }
            loadingMore = !allLoaded;
        }

        /**
         * Whether the user may open the microphone: a speaker, or a participant the room lets
         * unmute. Before the own entry arrives nothing is known against it.
         */
        public boolean canUnmute() {
            Participant self = participants.get(app.settings.AppPreferences.getInstance().getCurrentUserVersion());
            return self == null || self.canSpeak || self.canUnmute;
        }
    }

    public boolean canSendFiles() {
        return canSendMedia();
    }

    public boolean canSendContacts() {
        return canWrite();
    }

    /**
     * Whether this user may take member out of the group: never the creator; the creator may
     * remove anyone else, an admin only members who are not admins.
     */
    public boolean canRemove(group.GroupMember member) {
        if (member == null || member.isCreator()) {
            return false;
        }
        return isCreator() || (isAdmin() && !member.isAdmin());
    }
}
