package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.chat.message.ActiveCall;
import app.chat.message.Chat;
import app.chat.message.User;
import app.wire.LongList;
import app.wire.StringList;
import app.wire.core.Variant;
import app.wire2.Message;
import app.wire2.UpdateRoom;
import app.wire2.UpdateRoomParticipants;
import actions.CallEvent;
import actions.CallMissed;
import actions.MessageAction;
import actions.MissedCall;
import brivovia.Badge;
import brivovia.Feed;
import brivovia.Group;
import brivovia.Location2;
import brivovia.Post;
import brivovia.PostSummary;
import brivovia.Profile;
import net.lordatro.schema.BlacklistRequest;
import net.lordatro.schema.CallAckUpdate;
import net.lordatro.schema.CallCountRequest;
import net.lordatro.schema.CallIdResponse;
import net.lordatro.schema.CallIdUpdate;
import net.lordatro.schema.CallListResponse;
import net.lordatro.schema.CallListUpdate;
import net.lordatro.schema.CallSetting;
import net.lordatro.schema.CallStateUpdate;
import net.lordatro.schema.CallTimeUpdate;
import net.lordatro.schema.ChatParticipantsInfo;
import net.lordatro.schema.EditGroupCallRequest;
import net.lordatro.schema.GroupCallInfo;
import net.lordatro.schema.InviteParticipantsRequest;
import net.lordatro.schema.KickParticipantRequest;
import net.lordatro.schema.Participant;
import net.lordatro.schema.ParticipantsResponse;
import net.lordatro.schema.PhoneCallRequest;
import net.lordatro.schema.StringArray;
import net.lordatro.schema.SystemServices;
import payload.CallHistoryRequest;
import payload.CallHistoryResponse;
import rpc.RpcObject;
import standin.server.StandInServer.Client;
import theming.Theme;
import theming.ThemeList;
import theming.ThemeRequest;
import standin.server.StandInServer.Failure;
import standin.server.StandInServer.Handler;
import transport.BufferStream;
import wire2.EmptyMessageA;

/**
 * Call and live-room signalling of the stand-in server. A call is a room: a 1:1 call lists its
 * caller and the invited user (params "p2p:<caller id>", ":video" once the caller's video is on)
 * and ends when either leaves; a room in a group chat (call id = chat id) or any other room
 * stays while someone is in it. Changes are pushed as UpdateRoom (the room's info) and
 * UpdateRoomParticipants (the participants that changed; kicked ones have left) to everyone
 * concerned. No media flow through here. Every 1:1 call stays in the call log of both users;
 * the rooms feed lists the rooms that are open (all but 1:1 calls). A room's link (/talk/<link>)
 * is made on first request and shows the room to anyone who opens it. A request that lists the
 * other user, then the requester, makes a live 1:1 session (params "ixl:<requester id>"): both
 * may set its text, which is pushed to the other side once, and typing is the hand-raised flag.
 */
final class CallRooms {

    /** CallStateUpdate flags: 1 can speak, 2 can manage, 4 recording, 8 muted, 16 hand raised, 32 video. */
    static final int CAN_SPEAK = 1;
    static final int CAN_MANAGE = 2;
    static final int RECORDING = 4;
    static final int MUTED = 8;
    static final int HAND_RAISED = 16;
    static final int VIDEO = 32;

    /** Room access, from the create request: everyone, contacts, invited only, link only. */
    static final int EVERYONE = 0;
    static final int CONTACTS = 1;
    static final int PRIVATE = 2;
    static final int LINK = 3;

    /** The languages (code, name, native name) and themes (id, name) the rooms offer. */
    private static final String[][] LANGUAGES = {{"en", "English", "English"}, {"fr", "French", "Fran\u00e7ais"},
            {"de", "German", "Deutsch"}, {"pdg", "Pidgin", "Pidgin"}};
    private static final String[] THEMES = {"Music", "Sport", "Technology", "Business", "Culture", "Faith"};
    /** Nearby rooms lie within this distance of the point asked about. */
    private static final double NEARBY_KM = 50;

    static final class Room {
        long id;
        int creator;
        boolean p2p;
        /** A live 1:1 session (ixleza): both may write, a message is pushed once, no call log. */
        boolean ixleza;
        boolean video;
        long groupId;
        String title;
        String pinnedText;
        boolean recording;
        boolean handRaising = true;
        boolean membersCanSpeak = true;
        /** Who sees it in the feed: everyone, the creator's contacts, the invited, or only by link. */
        int access = EVERYONE;
        String language;
        final List<Long> themes = new ArrayList<>();
        Double latitude;
        Double longitude;
        int started;
        int version;
        int connected;
        long link;
        ActiveCall record;
        final Set<Integer> invited = new LinkedHashSet<>();
        /** The users a manager removed from the room: its blacklist. */
        final Set<Integer> kicked = new LinkedHashSet<>();
        final Map<Integer, Participant> joined = new LinkedHashMap<>();
    }

    private final StandInServer server;
    private final Map<Long, Room> rooms = new ConcurrentHashMap<>();
    /** The 1:1 calls made, oldest first. */
    private final List<ActiveCall> history = new ArrayList<>();
    private final Random random = new Random();
    /** Each user's room languages (codes) and themes (ids). */
    private final Map<Integer, List<String>> languages = new ConcurrentHashMap<>();
    private final Map<Integer, List<Long>> themes = new ConcurrentHashMap<>();
    /** Each user's call log is cleared of the calls up to this date. */
    private final Map<Integer, Long> clearedUpTo = new ConcurrentHashMap<>();

    CallRooms(StandInServer server) {
        this.server = server;
    }

    void register(Map<Integer, Handler> handlers) {
        handlers.put(new CallListUpdate().getClassId(), this::join);
        handlers.put(new CallIdResponse().getClassId(), this::info);
        handlers.put(new CallIdUpdate().getClassId(), this::leave);
        handlers.put(new CallStateUpdate().getClassId(), this::setState);
        handlers.put(KickParticipantRequest.CLASS_ID, this::kick);
        handlers.put(InviteParticipantsRequest.CLASS_ID, this::invite);
        handlers.put(BlacklistRequest.CLASS_ID, this::blacklist);
        handlers.put(EditGroupCallRequest.CLASS_ID, this::edit);
        handlers.put(CallHistoryRequest.CLASS_ID, this::history);
        handlers.put(new Badge().getClassId(), this::feed);
        handlers.put(new PhoneCallRequest().getClassId(), this::link);
        handlers.put(new PostSummary().getClassId(), this::preview);
        handlers.put(new CallCountRequest().getClassId(), this::languages);
        handlers.put(ThemeRequest.CLASS_ID, this::themes);
        handlers.put(new StringList().getClassId(), this::saveLanguages);
        handlers.put(new LongList().getClassId(), this::saveThemes);
        handlers.put(new ChatParticipantsInfo().getClassId(), this::createRoom);
        handlers.put(new CallSetting().getClassId(), this::roomSetting);
        handlers.put(new Location2().getClassId(), this::nearby);
        handlers.put(new CallTimeUpdate().getClassId(), this::clearHistory);
        handlers.put(new CallAckUpdate().getClassId(), this::rate);
    }

    /**
     * CallListUpdate: call id, user ids. Joins the call (a new id makes it); the other users
     * listed are invited. One other user in a new call that is no group makes a 1:1 call.
     */
    private RpcObject join(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        long callId = in.readLong(true);
        ArrayList<Integer> ids = new ArrayList<>();
        int count = in.readInt(true);
        for (int i = 0; i < count; i++) {
            ids.add(in.readInt(true));
        }
        synchronized (this) {
            Room room = rooms.get(callId);
            if (room == null) {
                room = create(me, callId, ids);
            } else if (room.p2p && room.joined.containsKey(me)) {
                // Already in it: nothing changes.
                return new EmptyMessageA();
            } else if (room.p2p && !room.invited.contains(me)) {
                throw new Failure(403, "CALL_PEER_INVALID");
            }
            for (int id : ids) {
                if (id != me && server.users.containsKey(id)) {
                    room.invited.add(id);
                }
            }
            Participant p = new Participant();
            p.userId = me;
            p.date = now();
            p.canSpeak = room.p2p || me == room.creator || room.membersCanSpeak;
            p.canManage = me == room.creator;
            p.canUnmute = p.canSpeak;
            p.muted = !room.p2p;
            room.joined.put(me, p);
            if (room.p2p && me != room.creator && room.connected == 0) {
                room.connected = now();
            }
            room.version++;
            server.log("user " + me + " joined call " + callId + " (" + room.joined.size() + " in)");
            pushParticipants(room, c, p);
            pushRoom(room, c);
        }
        return new EmptyMessageA();
    }

    /** CallIdResponse: call id. The room's info, its participants and their users. */
    private RpcObject info(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        synchronized (this) {
            Room room = room(in.readLong(true));
            if (room.p2p && !room.invited.contains(me) && room.creator != me) {
                throw new Failure(403, "GROUPCALL_FORBIDDEN");
            }
            CallListResponse response = new CallListResponse();
            response.header = info(room);
            response.cursor = "";
            response.calls.addAll(room.joined.values());
            for (int id : room.joined.keySet()) {
                User user = server.users.get(id);
                if (user != null) {
                    response.entries.add(user);
                }
            }
            return response;
        }
    }

    /** CallIdUpdate: call id. Leaves it (declines it while it rings); a 1:1 call ends. */
    private RpcObject leave(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        synchronized (this) {
            Room room = room(in.readLong(true));
            remove(room, me, c);
        }
        return new Message();
    }

    /** CallStateUpdate: flags, call id (timestamp), user id (count). Sets one participant's state. */
    private RpcObject setState(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        int flags = in.readInt(true);
        long callId = in.readLong(true);
        int userId = in.readInt(true);
        synchronized (this) {
            Room room = room(callId);
            Participant p = room.joined.get(userId);
            Participant self = room.joined.get(me);
            if (p == null || self == null) {
                throw new Failure(400, "GROUPCALL_JOIN_MISSING");
            }
            boolean manager = self.canManage;
            if (userId != me && !manager) {
                throw new Failure(403, "GROUPCALL_ADMIN_REQUIRED");
            }
            if (manager) {
                p.canSpeak = (flags & CAN_SPEAK) != 0;
                p.canUnmute = p.canSpeak;
                p.canManage = (flags & CAN_MANAGE) != 0 || userId == room.creator;
                if (room.recording != ((flags & RECORDING) != 0)) {
                    room.recording = (flags & RECORDING) != 0;
                    pushRoom(room, null);
                }
            }
            p.muted = (flags & MUTED) != 0 || !p.canSpeak;
            // In a live session the flag says the participant is typing.
            boolean raised = (flags & HAND_RAISED) != 0 && (room.ixleza || !p.canSpeak && room.handRaising);
            if (raised && !p.handRaised) {
                p.raisedTime = System.currentTimeMillis();
            }
            p.handRaised = raised;
            if (room.p2p && userId == room.creator && room.video != ((flags & VIDEO) != 0)) {
                room.video = (flags & VIDEO) != 0;
                pushRoom(room, null);
            }
            room.version++;
            // A manager's change to another participant reaches the manager's own screens too.
            pushParticipants(room, userId == me ? c : null, p);
        }
        return new Message();
    }

    /**
     * KickParticipantRequest: id, user id. Removes a participant from a room; for the id of a
     * group chat with no room, removes the member from the group (leaving it when it is oneself).
     */
    private RpcObject kick(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        long id = in.readLong(true);
        int userId = in.readInt(true);
        synchronized (this) {
            Room room = rooms.get(id);
            if (room == null) {
                server.messages.removeMember(me, id, userId);
                return new EmptyMessageA();
            }
            Participant self = room.joined.get(me);
            if (userId != me && (self == null || !self.canManage)) {
                throw new Failure(403, "GROUPCALL_ADMIN_REQUIRED");
            }
            if (!room.joined.containsKey(userId)) {
                // A row of the blacklist: removing it takes the user off the list.
                if (!room.kicked.remove(userId)) {
                    throw new Failure(400, "USER_NOT_PARTICIPANT");
                }
                return new EmptyMessageA();
            }
            if (userId != me) {
                room.kicked.add(userId);
            }
            remove(room, userId, null);
        }
        return new EmptyMessageA();
    }

    /**
     * InviteParticipantsRequest: room id, user ids. A participant invites users to the room: it
     * shows in the invited section of their rooms feed (the program reads no pushed invite).
     */
    private RpcObject invite(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        InviteParticipantsRequest request = new InviteParticipantsRequest();
        request.readFrom(in, true);
        synchronized (this) {
            Room room = room(request.chatId);
            if (!room.joined.containsKey(me)) {
                throw new Failure(400, "GROUPCALL_JOIN_MISSING");
            }
            for (int id : request.userIds) {
                if (id != me && server.users.containsKey(id) && !room.joined.containsKey(id)) {
                    room.invited.add(id);
                }
            }
            server.log("user " + me + " invited " + request.userIds + " to room " + room.id);
        }
        return new EmptyMessageA();
    }

    /** BlacklistRequest: room id. The users kicked from the room, with their users. Managers only. */
    private RpcObject blacklist(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        long id = in.readLong(true);
        synchronized (this) {
            Room room = room(id);
            Participant self = room.joined.get(me);
            if (me != room.creator && (self == null || !self.canManage)) {
                throw new Failure(403, "GROUPCALL_ADMIN_REQUIRED");
            }
            ParticipantsResponse response = new ParticipantsResponse();
            for (int userId : room.kicked) {
                Participant p = new Participant();
                p.userId = userId;
                p.kicked = true;
                response.participants.add(p);
                User user = server.users.get(userId);
                if (user != null) {
                    response.users.add(user);
                }
            }
            return response;
        }
    }

    /** EditGroupCallRequest: flags, room id, then the fields its flags carry. Managers only. */
    private RpcObject edit(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        EditGroupCallRequest request = new EditGroupCallRequest();
        request.readFrom(in, true);
        synchronized (this) {
            Room room = room(request.chatId);
            Participant self = room.joined.get(me);
            if (me != room.creator && (self == null || !self.canManage) && !(room.ixleza && self != null)) {
                throw new Failure(403, "GROUPCALL_ADMIN_REQUIRED");
            }
            if ((request.flags & 1) != 0) {
                room.membersCanSpeak = request.newCanSpeak;
            }
            if ((request.flags & 2) != 0) {
                room.recording = request.recording;
            }
            if ((request.flags & 4) != 0) {
                room.handRaising = request.handRaising;
            }
            if ((request.flags & 8) != 0) {
                room.title = request.title;
            }
            if ((request.flags & 16) != 0) {
                room.pinnedText = request.pinnedText == null || request.pinnedText.isEmpty() ? null : request.pinnedText;
            }
            room.version++;
            pushRoom(room, room.ixleza ? c : null);
            if (room.ixleza) {
                room.pinnedText = null;
            }
            Message reply = new Message();
            UpdateRoom update = new UpdateRoom();
            update.chatId = room.id;
            update.call = info(room);
            reply.children.add(update);
            return reply;
        }
    }

    /**
     * CallHistoryRequest: offset, limit. The user's 1:1 calls, newest first, from offset; each
     * carries the offset of the one after it. The other party of each call comes with the page.
     */
    private RpcObject history(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        int offset = Math.max(0, in.readInt(true));
        int limit = in.readInt(true);
        CallHistoryResponse response = new CallHistoryResponse();
        synchronized (this) {
            int index = 0;
            for (int i = history.size() - 1; i >= 0 && response.calls.size() < limit; i--) {
                ActiveCall call = history.get(i);
                if (call.callerId != me && call.calleeId != me || call.date <= clearedUpTo.getOrDefault(me, 0L)) {
                    continue;
                }
                if (index++ < offset) {
                    continue;
                }
                ActiveCall copy = new ActiveCall();
                copy.id = call.id;
                copy.callerId = call.callerId;
                copy.calleeId = call.calleeId;
                copy.date = call.date;
                copy.duration = call.duration;
                copy.video = call.video;
                copy.offset = index;
                response.calls.add(copy);
                User other = server.users.get(call.callerId == me ? call.calleeId : call.callerId);
                if (other != null && !response.users.contains(other)) {
                    response.users.add(other);
                }
            }
        }
        return response;
    }

    /**
     * Badge: kind, cursor, page size. The open rooms, newest first and older than the cursor
     * when one is given. Kind 0 gives the feed (page size) and each section (half of it); kind
     * bits 1, 2, 4 give only the rooms made by the user, those it is invited to, and those of
     * its groups.
     */
    private RpcObject feed(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        int kind = in.readInt(true);
        long cursor = in.readLong(true);
        int level = in.readInt(true);
        if (languages.getOrDefault(me, List.of()).isEmpty() || themes.getOrDefault(me, List.of()).isEmpty()) {
            throw new Failure(400, "NEED_SETUP");
        }
        Feed feed = new Feed();
        Set<Integer> userIds = new LinkedHashSet<>();
        synchronized (this) {
            ArrayList<Room> open = new ArrayList<>();
            for (Room room : rooms.values()) {
                if (!room.p2p && (cursor == 0 || room.id < cursor) && visible(room, me)) {
                    open.add(room);
                }
            }
            open.sort(Comparator.comparingLong((Room room) -> room.id).reversed());
            for (Room room : open) {
                MessageStore.Group group = room.groupId != 0 ? server.messages.group(room.groupId) : null;
                boolean own = room.creator == me;
                boolean invited = !own && room.invited.contains(me);
                boolean social = !own && group != null && group.members.contains(me);
                int before = feed.feed.size() + feed.selfCreated.size() + feed.inviteToBrivovia.size() + feed.socialBrivovia.size();
                if (kind == 0 && feed.feed.size() < level) {
                    feed.feed.add(profile(room));
                }
                if ((kind == 0 || (kind & 1) != 0) && own && feed.selfCreated.size() < level / 2) {
                    feed.selfCreated.add(profile(room));
                }
                if ((kind == 0 || (kind & 2) != 0) && invited && feed.inviteToBrivovia.size() < level / 2) {
                    feed.inviteToBrivovia.add(profile(room));
                }
                if ((kind == 0 || (kind & 4) != 0) && social && feed.socialBrivovia.size() < level / 2) {
                    feed.socialBrivovia.add(profile(room));
                }
                if (feed.feed.size() + feed.selfCreated.size() + feed.inviteToBrivovia.size() + feed.socialBrivovia.size() > before) {
                    userIds.add(room.creator);
                    userIds.addAll(room.joined.keySet());
                }
            }
        }
        for (int id : userIds) {
            User user = server.users.get(id);
            if (user != null) {
                feed.users.add(user);
            }
        }
        return feed;
    }

    /** PhoneCallRequest: call id. The room's link, made on first request, and its participant count. */
    private RpcObject link(Client c, BufferStream in) throws Failure {
        server.requireUser(c);
        synchronized (this) {
            Room room = room(in.readLong(true));
            while (room.link == 0) {
                room.link = random.nextLong() & Long.MAX_VALUE;
            }
            SystemServices response = new SystemServices();
            response.callId = room.link;
            response.count = room.joined.size();
            return response;
        }
    }

    /**
     * PostSummary: link, room id. The room behind the link (or the id when it is positive): its
     * info, participants and their users with its creator's, title, creator and start; live.
     */
    private RpcObject preview(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        String link = in.readString(true);
        long id = in.readLong(true);
        synchronized (this) {
            Room found = null;
            for (Room room : rooms.values()) {
                if (id > 0 ? room.id == id : room.link != 0 && String.valueOf(room.link).equals(link)) {
                    found = room;
                }
            }
            if (found == null) {
                throw new Failure(400, "ROOM_FINISHED");
            }
            if (found.p2p && !found.invited.contains(me) && found.creator != me) {
                throw new Failure(403, "ACCESS_DENIED");
            }
            Post post = new Post();
            post.timestamp = found.id;
            post.location = new CallListResponse();
            post.location.header = info(found);
            post.location.cursor = "";
            post.location.calls.addAll(found.joined.values());
            Set<Integer> userIds = new LinkedHashSet<>(found.joined.keySet());
            userIds.add(found.creator);
            for (int userId : userIds) {
                User user = server.users.get(userId);
                if (user != null) {
                    post.location.entries.add(user);
                }
            }
            post.text = found.title == null ? "" : found.title;
            post.likes = found.creator;
            post.shares = found.started;
            return post;
        }
    }

    /** CallAckUpdate: call id, rating (1 bad to 3 very good). Rates one of the user's 1:1 calls. */
    private RpcObject rate(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        long callId = in.readLong(true);
        int rating = in.readInt(true);
        synchronized (this) {
            for (ActiveCall call : history) {
                if (call.id == callId && (call.callerId == me || call.calleeId == me)) {
                    server.log("user " + me + " rated call " + callId + ": " + rating);
                    return new Message();
                }
            }
        }
        throw new Failure(400, "CALL_PEER_INVALID");
    }

    /** CallTimeUpdate: date, flags. Clears the user's call log of the calls up to that date. */
    private RpcObject clearHistory(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        long upTo = in.readLong(true);
        in.readInt(true);
        clearedUpTo.merge(me, upTo, Math::max);
        server.log("user " + me + " cleared the call log up to " + upTo);
        return new EmptyMessageA();
    }

    /** CallCountRequest: flags; bit 1 gives the user's own languages, else all the rooms offer. */
    private RpcObject languages(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        boolean own = (in.readInt(true) & 1) != 0;
        return languageList(own ? languages.getOrDefault(me, List.of()) : null);
    }

    /** StringList: language codes. Saves the user's languages (known codes only) and answers them. */
    private RpcObject saveLanguages(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        List<String> codes = new ArrayList<>();
        int count = in.readInt(true);
        for (int i = 0; i < count; i++) {
            String code = in.readString(true);
            for (String[] language : LANGUAGES) {
                if (language[0].equals(code) && !codes.contains(code)) {
                    codes.add(code);
                }
            }
        }
        languages.put(me, codes);
        server.log("user " + me + " room languages " + codes);
        return languageList(codes);
    }

    /** The languages (all when codes is null) as a StringArray under the reply id the requests read. */
    private static RpcObject languageList(List<String> codes) {
        StringArray list = new StringArray();
        for (String[] language : LANGUAGES) {
            if (codes == null || codes.contains(language[0])) {
                list.codes.add(language[0]);
                list.names.add(language[1]);
                list.nativeNames.add(language[2]);
            }
        }
        // As StringArray.readFrom reads it: codes, names, native names.
        return new StandInServer.Raw(0xFACEED86, out -> {
            for (List<String> part : List.of(list.codes, list.names, list.nativeNames)) {
                out.writeInt(part.size());
                for (String text : part) {
                    out.writeString(text);
                }
            }
        });
    }

    /** ThemeRequest: flags (bit 1 the user's own themes, else all), query when bit 2. */
    private RpcObject themes(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        ThemeRequest request = new ThemeRequest();
        request.readFrom(in, true);
        List<Long> own = (request.flags & 1) != 0 ? themes.getOrDefault(me, List.of()) : null;
        ThemeList list = new ThemeList();
        for (int i = 0; i < THEMES.length; i++) {
            if (own == null || own.contains(i + 1L)) {
                Theme theme = new Theme();
                theme.id = i + 1;
                theme.name = THEMES[i];
                list.items.add(theme);
            }
        }
        return list;
    }

    /** LongList: theme ids. Saves the user's themes (known ids only). */
    private RpcObject saveThemes(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        List<Long> ids = new ArrayList<>();
        int count = in.readInt(true);
        for (int i = 0; i < count; i++) {
            long id = in.readLong(true);
            if (id >= 1 && id <= THEMES.length && !ids.contains(id)) {
                ids.add(id);
            }
        }
        themes.put(me, ids);
        server.log("user " + me + " room themes " + ids);
        return new EmptyMessageA();
    }

    /**
     * ChatParticipantsInfo: flags, then as its flags carry them the chat id (1; a group's room),
     * title (8), pinned text and its entities (16, 512), language (32), themes (64), invited user
     * ids (128: contacts when empty, else only those invited), location (256), random id. Makes
     * the room with its creator in charge; answers its chat and its info.
     */
    private RpcObject createRoom(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        int flags = in.readInt(true);
        long chatId = (flags & 1) != 0 ? in.readLong(true) : 0;
        String title = (flags & 8) != 0 ? in.readString(true) : null;
        String pinned = null;
        if ((flags & 16) != 0) {
            pinned = in.readString(true);
            if ((flags & 512) != 0) {
                int count = in.readInt(true);
                for (int i = 0; i < count; i++) {
                    Variant.readVariant(in, in.readInt(true), true);
                }
            }
        }
        String language = (flags & 32) != 0 ? in.readString(true) : null;
        List<Long> themeIds = new ArrayList<>();
        if ((flags & 64) != 0) {
            int count = in.readInt(true);
            for (int i = 0; i < count; i++) {
                themeIds.add(in.readLong(true));
            }
        }
        ArrayList<Integer> invited = new ArrayList<>();
        if ((flags & 128) != 0) {
            int count = in.readInt(true);
            for (int i = 0; i < count; i++) {
                invited.add(in.readInt(true));
            }
        }
        Double latitude = (flags & 256) != 0 ? in.readDouble(true) : null;
        Double longitude = (flags & 256) != 0 ? in.readDouble(true) : null;
        if (chatId == 0 && (title == null || title.trim().isEmpty())) {
            throw new Failure(400, "TITLE_INVALID");
        }
        synchronized (this) {
            long id = chatId;
            while (id == 0 || chatId == 0 && (rooms.containsKey(id) || server.messages.group(id) != null)) {
                id = 1 + (random.nextLong() & 0xFFFFFFFFFFFL);
            }
            Room room = rooms.get(id);
            if (room == null) {
                room = create(me, id, new ArrayList<>());
            }
            if (title != null) {
                room.title = title;
            }
            room.pinnedText = pinned;
            room.language = language;
            room.themes.addAll(themeIds);
            room.latitude = latitude;
            room.longitude = longitude;
            if ((flags & 128) != 0) {
                room.access = invited.isEmpty() ? CONTACTS : PRIVATE;
                for (int userId : invited) {
                    if (userId != me && server.users.containsKey(userId)) {
                        room.invited.add(userId);
                    }
                }
            }
            server.log("room " + id + " created by " + me + " (access " + room.access + ")");
            Message reply = roomUpdate(room);
            Chat chat = room.groupId != 0 ? server.messages.chat(server.messages.group(room.groupId), me) : new Chat();
            if (room.groupId == 0) {
                chat.id = room.id;
                chat.title = room.title;
                chat.creator = room.creator == me;
                chat.canManage = chat.creator;
            }
            reply.entities.add(chat);
            return reply;
        }
    }

    /** Whether this user started the room running in this group, and so manages it. */
    boolean manages(long groupId, int userId) {
        Room room = rooms.get(groupId);
        return room != null && room.creator == userId;
    }

    /** CallSetting: room id, enabled. Disabled, the room is shown only to those with its link. Creator only. */
    private RpcObject roomSetting(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        long id = in.readLong(true);
        boolean enabled = in.readBool(true);
        synchronized (this) {
            Room room = room(id);
            if (room.creator != me) {
                throw new Failure(403, "GROUPCALL_ADMIN_REQUIRED");
            }
            if (!enabled) {
                room.access = LINK;
            } else if (room.access == LINK) {
                room.access = EVERYONE;
            }
            server.log("room " + id + " listed " + enabled);
        }
        return new StandInServer.Raw(-401975781, out -> {
            out.writeLong(id);
            out.writeBool(enabled);
        });
    }

    /**
     * brivovia.Location2: latitude, longitude, cursor (the offset, blank for the first page). The
     * open rooms the user may see that were placed within NEARBY_KM of the point, nearest first.
     */
    private RpcObject nearby(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        double latitude = in.readDouble(true);
        double longitude = in.readDouble(true);
        String cursor = in.readString(true);
        int offset = cursor == null || cursor.isEmpty() ? 0 : Integer.parseInt(cursor);
        Group group = new Group();
        Set<Integer> userIds = new LinkedHashSet<>();
        synchronized (this) {
            List<Room> near = new ArrayList<>();
            for (Room room : rooms.values()) {
                if (!room.p2p && room.latitude != null && visible(room, me)
                        && km(latitude, longitude, room.latitude, room.longitude) <= NEARBY_KM) {
                    near.add(room);
                }
            }
            near.sort(Comparator.comparingDouble(room -> km(latitude, longitude, room.latitude, room.longitude)));
            for (Room room : near.subList(Math.min(offset, near.size()), Math.min(offset + 20, near.size()))) {
                group.entries.add(profile(room));
                userIds.add(room.creator);
                userIds.addAll(room.joined.keySet());
            }
            group.note = String.valueOf(offset + group.entries.size());
        }
        for (int id : userIds) {
            User user = server.users.get(id);
            if (user != null) {
                group.items.add(user);
            }
        }
        return group;
    }

    // ---------------------------------------------------------------- helpers

    /** Whether the user may see the room in the feed and nearby. */
    private boolean visible(Room room, int userId) {
        if (room.creator == userId || room.joined.containsKey(userId) || room.invited.contains(userId)) {
            return true;
        }
        switch (room.access) {
            case CONTACTS:
                return server.contacts.getOrDefault(room.creator, Set.of()).contains(userId);
            case PRIVATE:
            case LINK:
                return false;
            default:
                return true;
        }
    }

    /** Distance in km between two points (haversine). */
    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }


    /** A room as the feed shows it: id, title, host, participants, speakers; live (width 0). */
    private static Profile profile(Room room) {
        Profile profile = new Profile();
        profile.created = room.id;
        profile.bio = room.title == null ? "" : room.title;
        profile.posX = room.creator;
        profile.ids.addAll(room.joined.keySet());
        profile.depth = room.joined.size();
        int speakers = 0;
        for (Participant p : room.joined.values()) {
            if (p.canSpeak) {
                speakers++;
            }
        }
        profile.height = speakers;
        return profile;
    }

    private Room create(int me, long callId, ArrayList<Integer> ids) throws Failure {
        Room room = new Room();
        room.id = callId;
        room.creator = me;
        room.started = now();
        MessageStore.Group group = server.messages.group(callId);
        if (group != null) {
            if (!group.members.contains(me)) {
                throw new Failure(403, "CHAT_WRITE_FORBIDDEN");
            }
            room.groupId = group.id;
            room.title = group.title;
            for (int member : new ArrayList<>(group.members)) {
                if (member != me) {
                    server.pushes.event(member, "CHAT_TALK_STARTED", new String[]{server.users.get(me).pseudo, group.title},
                            "chat_id", group.id, "from_user_id", me, "random_id", 1 + random.nextInt(Integer.MAX_VALUE - 1));
                }
            }
            server.messages.service(me, group.id, 0, new CallEvent());
        } else if (ids.size() == 1 && ids.get(0) != me || ids.size() == 2 && ids.get(0) != me && ids.get(1) == me) {
            if (!server.users.containsKey(ids.get(0))) {
                throw new Failure(400, "USER_ID_INVALID");
            }
            room.p2p = true;
            room.ixleza = ids.size() == 2;
        }
        if (room.p2p && !room.ixleza) {
            room.record = new ActiveCall();
            room.record.id = callId;
            room.record.callerId = me;
            room.record.calleeId = ids.get(0);
            room.record.date = room.started;
            history.add(room.record);
        }
        rooms.put(callId, room);
        server.log("call " + callId + " made by " + me + (room.p2p ? " for user " + ids.get(0) : ""));
        return room;
    }

    private void remove(Room room, int userId, Client from) {
        Participant p = room.joined.remove(userId);
        room.invited.remove(userId);
        if (p == null) {
            p = new Participant();
            p.userId = userId;
        }
        p.kicked = true;
        room.version++;
        server.log("user " + userId + " left call " + room.id);
        if (room.p2p && room.connected == 0 && userId == room.creator) {
            // The caller gave up before an answer: the other side is told of the missed call.
            for (int id : room.invited) {
                server.pushes.event(id, room.ixleza ? "MISSED_IXLEZA" : room.video ? "MISSED_VIDEO_CALL" : "MISSED_CALL",
                        new String[]{server.users.get(userId).pseudo}, "from_id", userId, "from_user_id", userId,
                        "random_id", random.nextInt(Integer.MAX_VALUE) + 1);
                MessageAction missed = room.ixleza ? new MissedCall() : new CallMissed();
                missed.isVideo = room.video;
                server.messages.service(userId, 0, id, missed, userId);
            }
        }
        if (room.p2p || room.joined.isEmpty()) {
            // A 1:1 call ends with the first to leave; a room ends with the last one.
            for (Participant other : room.joined.values()) {
                room.invited.add(other.userId);
            }
            room.joined.clear();
            rooms.remove(room.id);
            if (room.record != null) {
                room.record.video = room.video;
                room.record.duration = room.connected == 0 ? 0 : now() - room.connected;
            }
        }
        Set<Integer> targets = targets(room);
        targets.add(userId);
        push(targets, from, participants(room, p));
        push(targets, from, roomUpdate(room));
        // A group's room ended: its other members are told by whom and how long it lasted.
        MessageStore.Group group = server.messages.group(room.groupId);
        if (!room.p2p && room.joined.isEmpty() && group != null) {
            int duration = now() - room.started;
            CallEvent ended = new CallEvent();
            ended.callFlags = 1;
            ended.duration = duration;
            server.messages.service(userId, group.id, 0, ended);
            for (int member : new ArrayList<>(group.members)) {
                if (member != userId) {
                    server.pushes.event(member, "CHAT_TALK_ENDED", new String[]{server.users.get(userId).pseudo, group.title,
                            String.format("%02d:%02d", duration / 60, duration % 60)},
                            "chat_id", group.id, "from_user_id", userId, "random_id", 1 + random.nextInt(Integer.MAX_VALUE - 1));
                }
            }
        }
    }

    private Room room(long id) throws Failure {
        Room room = rooms.get(id);
        if (room == null) {
            throw new Failure(400, "GROUPCALL_INVALID");
        }
        return room;
    }

    private GroupCallInfo info(Room room) {
        GroupCallInfo info = new GroupCallInfo();
        info.chatId = room.id;
        info.title = room.title;
        info.participantsCount = room.joined.size();
        info.version = room.version;
        info.duration = now() - room.started;
        info.isRecording = room.recording;
        info.handRaising = room.handRaising;
        info.newCanSpeak = room.membersCanSpeak;
        info.pinnedText = room.pinnedText;
        if (room.p2p) {
            info.params = room.ixleza ? "ixl:" + room.creator : "p2p:" + room.creator + (room.video ? ":video" : "");
        }
        return info;
    }

    /** Those told about the room: its participants, the invited, and the group's members. */
    private Set<Integer> targets(Room room) {
        Set<Integer> targets = new LinkedHashSet<>(room.joined.keySet());
        targets.addAll(room.invited);
        MessageStore.Group group = room.groupId != 0 ? server.messages.group(room.groupId) : null;
        if (group != null) {
            targets.addAll(new ArrayList<>(group.members));
        }
        return targets;
    }

    private Message roomUpdate(Room room) {
        UpdateRoom update = new UpdateRoom();
        update.chatId = room.id;
        update.call = info(room);
        Message message = new Message();
        message.children.add(update);
        for (int id : room.joined.keySet()) {
            User user = server.users.get(id);
            if (user != null) {
                message.inlines.add(user);
            }
        }
        return message;
    }

    private static Message participants(Room room, Participant changed) {
        UpdateRoomParticipants update = new UpdateRoomParticipants();
        update.call = room.id;
        update.participants.add(changed);
        update.version = room.version;
        Message message = new Message();
        message.children.add(update);
        return message;
    }

    private void pushRoom(Room room, Client from) {
        push(targets(room), from, roomUpdate(room));
    }

    private void pushParticipants(Room room, Client from, Participant changed) {
        push(targets(room), from, participants(room, changed));
    }

    private void push(Set<Integer> targets, Client from, Message message) {
        for (int id : targets) {
            server.pushToUser(id, from, message);
        }
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }
}
