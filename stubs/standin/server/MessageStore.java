package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import app.serial.ComplexPayload;
import app.serial.EmptyPayload;
import app.storage2.DataEntry;
import app.storage2.KeyedDataEntry;
import app.storage2.StorageEntry;
import app.chat.message.Chat;
import app.chat.message.User;
import app.wire.core.Variant;
import app.wire2.LocatedEntry;
import app.wire2.Message;
import app.wire2.RpcResponse;
import app.story.EmptyBox;
import app.story.LongListBox;
import app.story.PlainStoryEntry;
import app.story.SequencedBox;
import app.story.StoryBox;
import app.story.StoryBoxList;
import app.story.StoryGroup;
import app.story.TimedStoryEntry;
import app.wire2.SignedEntry;
import actions.GroupCreated;
import actions.MessageAction;
import actions.UserRemoved;
import filter.RequestFilter;
import messages.DebitTransaction;
import messages.Dialog2;
import messages.GetDialogs;
import messages.ChatRequest;
import messages.GetMessageHistoryV2;
import messages.MarkReadRequest;
import messages.MessageBatch;
import messages.MessageRange;
import messages.OutgoingMessage;
import messages.PeerRequest;
import messages.ReadHistory;
import messages.SendMedia;
import messages.SendText;
import net.soltetix.SaveFilePartLarge;
import net.soltetix.SaveFilePartSmall;
import net.tl.FileInfo;
import net.tl.EmptyObject;
import net.tl.FileLocation;
import net.tl.ListPayload;
import net.tl.MessageMedia;
import net.tl.TlObject;
import net.tl.WebPage;
import peers.ChatPeer;
import peers.ContactKey;
import peers.Location2;
import peers.UserPeer;
import protocol.ContactSyncPacket;
import protocol.FullMessage;
import protocol.GroupBasePacket;
import protocol.GroupInfoPacket;
import protocol.IdListHolder;
import protocol.IdVector;
import protocol.PeerIdList;
import protocol.ProfilePacket;
import protocol.RecordBundle;
import protocol.StoredId;
import rpc.RpcObject;
import standin.server.StandInServer.Client;
import standin.server.StandInServer.Failure;
import standin.server.StandInServer.Handler;
import transport.BufferStream;
import wire2.EmptyMessageA;

/**
 * The stand-in server's messages, stories, group chats and uploaded files, in memory. A message is kept
 * once and shown to each member as that member sees it: the peer is the other side of a 1:1
 * dialog (or the group), bit 8 marks one's own messages, bit 32 the unread ones and bit 16384 the starred ones.
 */
final class MessageStore {

    static final class Stored {
        long id;
        int fromId;
        /** The other user of a 1:1 message; 0 in a group. */
        int toUser;
        /** The group of a group message; 0 in a 1:1 dialog. */
        long chatId;
        /** A story of its sender (sent to the sender's own UserPeer): seen by all for a day, pushed to all. */
        boolean story;
        int date;
        /** The request's flags that the message keeps: 2 reply, 4 entities, 16 silent, 0x80 media. */
        int flags;
        String text;
        long replyTo;
        ArrayList<Variant> entities = new ArrayList<>();
        TlObject media;
        long randomId;
        /** A service line's action (what happened in the chat); null in a message a user wrote. */
        MessageAction action;
        /** A text story's font and background (ProfilePacket flag 2048). */
        int font;
        int background;
        final Set<Integer> readBy = ConcurrentHashMap.newKeySet();
        /** A story's viewers and when each saw it. */
        final Map<Integer, Integer> seenAt = new ConcurrentHashMap<>();
        int readDate;
        /** Members who marked the message (favourites) and who deleted it for themselves. */
        final Set<Integer> starredBy = ConcurrentHashMap.newKeySet();
        final Set<Integer> deletedFor = ConcurrentHashMap.newKeySet();
    }

    static final class Group {
        long id;
        String title;
        String picture;
        /** Where the picture is kept: with its name, its address on the media host. */
        int pictureDC;
        int creator;
        long randomId;
        /** The members' default rights: send messages, files, location and contacts (see Chat.permissions). */
        int permissions = 1 | 2 | 4 | 8;
        final Set<Integer> members = Collections.synchronizedSet(new LinkedHashSet<>());
    }

    /** Group creation refuses more members than this (the app shows PARTICIPANT_MAX_<n>). */
    static final int MAX_MEMBERS = 50;
    static final int SEARCH_PAGE = 20;
    static final int STORY_LIFETIME = 24 * 60 * 60;

    private final StandInServer server;
    private final List<Stored> messages = new CopyOnWriteArrayList<>();
    private final Map<Long, Group> groups = new ConcurrentHashMap<>();
    private final Map<Long, byte[][]> files = new ConcurrentHashMap<>();
    private final AtomicLong nextMessageId = new AtomicLong(1);
    private final AtomicLong nextChatId = new AtomicLong(1);
    /** Each user's cleared dialogs: listed while empty, until deleted. */
    private final Map<Integer, Set<Long>> cleared = new ConcurrentHashMap<>();

    MessageStore(StandInServer server) {
        this.server = server;
    }

    void register(Map<Integer, Handler> handlers) {
        handlers.put(new GetDialogs().getClassId(), this::dialogs);
        handlers.put(new GetMessageHistoryV2().getClassId(), this::history);
        handlers.put(new ProfilePacket().getClassId(), this::sendText);
        handlers.put(new ContactSyncPacket().getClassId(), this::sendMedia);
        handlers.put(new ReadHistory().getClassId(), this::readHistory);
        handlers.put(net.ixvevel.CompoundPacket.CLASS_ID, this::chatAction);
        handlers.put(new SaveFilePartSmall().getClassId(), this::saveFilePart);
        handlers.put(new SaveFilePartLarge().getClassId(), this::saveFilePart);
        handlers.put(new SendText().getClassId(), this::search);
        handlers.put(new SendMedia().getClassId(), this::searchChat);
        handlers.put(new OutgoingMessage().getClassId(), this::createGroup);
        handlers.put(new EmptyBox().getClassId(), this::stories);
        handlers.put(new LongListBox().getClassId(), this::storiesSeen);
        handlers.put(new SequencedBox().getClassId(), this::storyViewers);
        handlers.put(new IdVector().getClassId(), this::delete);
        handlers.put(new PeerIdList().getClassId(), this::star);
        handlers.put(new ChatRequest().getClassId(), this::favorites);
        handlers.put(new StoredId().getClassId(), this::receipts);
        handlers.put(new PeerRequest().getClassId(), this::sharedMedia);
        handlers.put(new IdListHolder().getClassId(), this::byIds);
        handlers.put(new MarkReadRequest().getClassId(), this::clearOrDelete);
    }

    /** An id from the messages' own sequence, for an event pushed without a message of its own. */
    long nextId() {
        return nextMessageId.getAndIncrement();
    }

    Group group(long id) {
        return groups.get(id);
    }

    Collection<Group> groups() {
        return groups.values();
    }

    byte[] file(long fileId) {
        byte[][] parts = files.get(fileId);
        if (parts == null) {
            return null;
        }
        BufferStream out = new BufferStream(64);
        for (byte[] part : parts) {
            if (part == null) {
                return null;
            }
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- handlers

    /** GetDialogs: offset id, offset date, limit. Each dialog with a message, newest first. */
    private RpcObject dialogs(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        int offsetId = in.readInt(true);
        in.readLong(true);
        int limit = in.readInt(true);
        Map<Long, Stored> last = new LinkedHashMap<>();
        for (Stored s : newestFirst()) {
            if (visible(s, me)) {
                last.putIfAbsent(dialogKey(s, me), s);
            }
        }
        // A page after the offset holds the dialogs whose newest message is older than it.
        last.values().removeIf(s -> offsetId > 0 && s.id >= offsetId);
        ArrayList<Dialog2> dialogs = new ArrayList<>();
        ArrayList<protocol.Message> tops = new ArrayList<>();
        for (Stored s : last.values()) {
            if (limit > 0 && dialogs.size() >= limit) {
                break;
            }
            protocol.Message top = view(s, me);
            Dialog2 dialog = new Dialog2();
            dialog.peer = top.peer;
            dialog.lastMessageId = s.id;
            dialog.notifySettings = new DebitTransaction();
            for (Stored other : messages) {
                if (dialogKey(other, me) == dialogKey(s, me) && visible(other, me) && other.fromId != me
                        && !other.readBy.contains(me)) {
                    dialog.unreadCount++;
                }
            }
            dialogs.add(dialog);
            tops.add(top);
        }
        ArrayList<Chat> chats = chatsOf(last.values(), me);
        ArrayList<User> users = usersOf(last.values(), me);
        // A cleared dialog is still listed, with no message.
        for (long key : offsetId > 0 ? Set.<Long>of() : cleared.getOrDefault(me, Set.of())) {
            if (!last.containsKey(key)) {
                Dialog2 dialog = new Dialog2();
                dialog.peer = key > 0 ? contact((int) key) : chatPeer(-key);
                dialog.notifySettings = new DebitTransaction();
                dialogs.add(dialog);
                if (key > 0 && server.users.containsKey((int) key)) {
                    users.add(server.users.get((int) key));
                } else if (key < 0 && groups.containsKey(-key)) {
                    chats.add(chat(groups.get(-key), me));
                }
            }
        }
        // As DialogsResponse.readFrom reads it: dialogs, messages, chats, users.
        return new StandInServer.Raw(2062639100, out -> {
            out.writeInt(dialogs.size());
            for (Dialog2 dialog : dialogs) {
                dialog.writeTo(out);
            }
            out.writeInt(tops.size());
            for (protocol.Message message : tops) {
                message.writeTo(out);
            }
            out.writeInt(chats.size());
            for (Chat chat : chats) {
                chat.writeTo(out);
            }
            out.writeInt(users.size());
            for (User user : users) {
                user.writeTo(out);
            }
        });
    }

    /** MarkReadRequest: peer, only cleared. A cleared dialog stays listed when empty; a deleted one does not. */
    private RpcObject clearOrDelete(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        long key = peerKey(Location2.read(in, in.readInt(true), true));
        Set<Long> kept = cleared.computeIfAbsent(me, k -> ConcurrentHashMap.newKeySet());
        if (in.readBool(true)) {
            kept.add(key);
        } else {
            kept.remove(key);
        }
        return new MessageRange();
    }

    /** GetMessageHistoryV2: peer, add offset, limit, max id, offset date. Newest first, below max id. */
    private RpcObject history(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        Location2 peer = Location2.read(in, in.readInt(true), true);
        int addOffset = in.readInt(true);
        int limit = in.readInt(true);
        long maxId = in.readLong(true);
        in.readInt(true);
        long key = peerKey(peer);
        checkPeer(me, peer);
        ArrayList<Stored> found = new ArrayList<>();
        int skipped = 0;
        for (Stored s : newestFirst()) {
            if (!visible(s, me) || dialogKey(s, me) != key || (maxId > 0 && s.id >= maxId)) {
                continue;
            }
            if (skipped++ < addOffset) {
                continue;
            }
            found.add(s);
            if (found.size() >= (limit > 0 ? limit : 50)) {
                break;
            }
        }
        return batch(found, me);
    }

    /** ProfilePacket: flags, text, peer, [reply id], [entities], random id, [font, background]. */
    private RpcObject sendText(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        Stored s = new Stored();
        s.flags = in.readInt(true);
        s.text = in.readString(true);
        Location2 peer = Location2.read(in, in.readInt(true), true);
        if ((s.flags & 2) != 0) {
            s.replyTo = in.readLong(true);
        }
        if ((s.flags & 4) != 0) {
            readEntities(in, s.entities);
        }
        s.randomId = in.readLong(true);
        if ((s.flags & 2048) != 0) {
            s.font = in.readInt(true);
            s.background = in.readInt(true);
        }
        if (s.text == null || s.text.trim().isEmpty()) {
            throw new Failure(400, "MESSAGE_EMPTY");
        }
        return store(c, me, peer, s);
    }

    /** ContactSyncPacket: flags, random id, peer, caption, [reply id], [entities], media. */
    private RpcObject sendMedia(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        Stored s = new Stored();
        s.flags = in.readInt(true);
        s.randomId = in.readLong(true);
        Location2 peer = Location2.read(in, in.readInt(true), true);
        s.text = in.readString(true);
        if ((s.flags & 2) != 0) {
            s.replyTo = in.readLong(true);
        }
        if ((s.flags & 4) != 0) {
            readEntities(in, s.entities);
        }
        s.media = TlObject.readObject(in, in.readInt(true), true);
        // A sent file is fetched by the members from the media host, under its file id.
        long file = s.media instanceof MessageMedia ? ((MessageMedia) s.media).id
                : s.media instanceof FileLocation || s.media instanceof FileInfo || s.media instanceof StorageEntry ? s.media.userId : 0;
        if ((s.media.url == null || s.media.url.isEmpty()) && file(file) != null) {
            s.media.url = server.media.url(file);
        }
        // The program reads a media's own id from ttl (its local file is named after it).
        if (s.media.ttl == 0) {
            s.media.ttl = (int) file;
        }
        s.flags |= 0x80;
        if (s.text == null) {
            s.text = "";
        }
        return store(c, me, peer, s);
    }

    /** ReadHistory: peer, max id. The senders of the messages read learn it (LocatedEntry). */
    private RpcObject readHistory(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        Location2 peer = Location2.read(in, in.readInt(true), true);
        long maxId = in.readLong(true);
        checkPeer(me, peer);
        long key = peerKey(peer);
        Set<Integer> senders = new LinkedHashSet<>();
        int count = 0;
        for (Stored s : messages) {
            if (visible(s, me) && dialogKey(s, me) == key && s.fromId != me && s.id <= maxId && s.readBy.add(me)) {
                if (s.readDate == 0) {
                    s.readDate = now();
                }
                senders.add(s.fromId);
                count++;
            }
        }
        for (int sender : senders) {
            LocatedEntry entry = new LocatedEntry();
            entry.peer = peer instanceof ChatPeer ? peer : contact(me);
            entry.maxId = maxId;
            entry.date = now();
            Message push = new Message();
            push.children.add(entry);
            server.pushToUser(sender, null, push);
        }
        MessageRange range = new MessageRange();
        range.fromId = maxId;
        range.limit = count;
        return range;
    }

    /**
     * CompoundPacket: peer, chat action. Passed on to the other members connected now: as
     * UpdateUserInfo (the user, the action) in a 1:1 dialog, as UpdateDialog (the group too) in a group.
     */
    private RpcObject chatAction(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        Location2 peer = Location2.read(in, in.readInt(true), true);
        net.ixvevel.Packet action = net.ixvevel.Packet.readPacket(in, in.readInt(true), true);
        checkPeer(me, peer);
        app.wire2.Update update = peer instanceof ChatPeer ? new app.wire2.UpdateDialog() : new app.wire2.UpdateUserInfo();
        update.callId = peer.chatId;
        update.userId = me;
        update.callData = action;
        Message push = new Message();
        push.children.add(update);
        Set<Integer> members = peer instanceof ChatPeer ? groups.get(peer.chatId).members : Set.of(peer.userId);
        server.log("chat action " + action.getClass().getSimpleName() + " from " + me + " to " + members);
        for (Client client : server.clients) {
            if (client.userId() != me && members.contains(client.userId())) {
                server.push(client, push);
            }
        }
        return new EmptyMessageA();
    }

    /**
     * StoredId as an own message's receipts: message id. Who read it (second, with the time read),
     * who received it and has not read it yet (third, with the time sent); flags counts them all.
     */
    private RpcObject receipts(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        long id = in.readLong(true);
        for (Stored s : messages) {
            if (s.id == id && s.fromId == me && !s.story) {
                RecordBundle receipts = new RecordBundle();
                for (int member : members(s)) {
                    if (member != me) {
                        PlainStoryEntry entry = new PlainStoryEntry();
                        entry.userId = member;
                        entry.unreadCount = s.readBy.contains(member) ? s.readDate : s.date;
                        (s.readBy.contains(member) ? receipts.second : receipts.third).add(entry);
                        receipts.flags++;
                    }
                }
                return receipts;
            }
        }
        throw new Failure(400, "MESSAGE_ID_INVALID");
    }

    /** SaveFilePart: part index << 16 | part count, file id, bytes. */
    private RpcObject saveFilePart(Client c, BufferStream in) throws Failure {
        server.requireUser(c);
        int packed = in.readInt(true);
        int part = packed >>> 16;
        int total = packed & 0xffff;
        long fileId = in.readLong(true);
        byte[] bytes = in.readByteArray(true);
        if (total == 0 || part >= total) {
            throw new Failure(400, "FILE_PART_INVALID");
        }
        byte[][] parts = files.computeIfAbsent(fileId, k -> new byte[total][]);
        if (parts.length != total) {
            throw new Failure(400, "FILE_PARTS_INVALID");
        }
        parts[part] = bytes;
        return new EmptyMessageA();
    }

    /**
     * SendText as the message search: flags, text, filter, and the id of the last result shown
     * (0 for the first page). Messages the user can see holding the text, newest first.
     */
    private RpcObject search(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        in.readInt(true);
        String text = in.readString(true);
        int filter = in.readInt(true);
        if (filter != RequestFilter.CLASS_ID) {
            throw new Failure(400, "FILTER_INVALID");
        }
        long offsetId = in.readLong(true);
        String query = text == null ? "" : text.trim().toLowerCase();
        ArrayList<Stored> found = new ArrayList<>();
        for (Stored s : newestFirst()) {
            if (found.size() >= SEARCH_PAGE) {
                break;
            }
            if (visible(s, me) && (offsetId == 0 || s.id < offsetId) && !query.isEmpty()
                    && s.text != null && s.text.toLowerCase().contains(query)) {
                found.add(s);
            }
        }
        return batch(found, me);
    }

    /**
     * SendMedia as the search in one chat: flags, peer, text, the id of the last result shown (0
     * for the first page), filter. The chat's messages holding the text, newest first; one more
     * than a page when more follow.
     */
    private RpcObject searchChat(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        in.readInt(true);
        Location2 peer = Location2.read(in, in.readInt(true), true);
        checkPeer(me, peer);
        String text = in.readString(true);
        long offsetId = in.readLong(true);
        String query = text == null ? "" : text.trim().toLowerCase();
        ArrayList<Stored> found = new ArrayList<>();
        for (Stored s : newestFirst()) {
            if (found.size() > SEARCH_PAGE) {
                break;
            }
            if (visible(s, me) && dialogKey(s, me) == peerKey(peer) && (offsetId == 0 || s.id < offsetId)
                    && !query.isEmpty() && s.text != null && s.text.toLowerCase().contains(query)) {
                found.add(s);
            }
        }
        return batch(found, me);
    }

    /** OutgoingMessage as group creation: title, member ids, picture, flags, random id. */
    private RpcObject createGroup(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        String title = in.readString(true);
        ArrayList<Integer> ids = new ArrayList<>();
        int count = in.readInt(true);
        for (int i = 0; i < count; i++) {
            ids.add(in.readInt(true));
        }
        String picture = in.readString(true);
        in.readInt(true);
        long randomId = in.readLong(true);
        for (Group g : groups.values()) {
            if (g.creator == me && randomId != 0 && g.randomId == randomId) {
                return groupMessage(g, me);
            }
        }
        if (title == null || title.trim().isEmpty()) {
            throw new Failure(400, "SUBJECT_EMPTY");
        }
        if (ids.size() + 1 > MAX_MEMBERS) {
            throw new Failure(400, "PARTICIPANT_MAX_" + MAX_MEMBERS);
        }
        for (int id : ids) {
            if (!server.users.containsKey(id)) {
                throw new Failure(400, "USER_ID_INVALID");
            }
        }
        Group g = new Group();
        g.id = nextChatId.getAndIncrement();
        g.title = title.trim();
        g.picture = picture;
        g.creator = me;
        g.randomId = randomId;
        g.members.add(me);
        g.members.addAll(ids);
        groups.put(g.id, g);
        server.log("group " + g.id + " '" + g.title + "' by " + me + " with " + ids);
        for (int member : new ArrayList<>(g.members)) {
            if (member != me) {
                server.pushToUser(member, null, groupMessage(g, member));
            }
        }
        server.pushToUser(me, c, groupMessage(g, me));
        server.admin.tell(g, me, g.members, "CHAT_CREATED");
        GroupCreated created = new GroupCreated();
        created.title = g.title;
        created.userIds.addAll(ids);
        service(me, g.id, 0, created);
        return groupMessage(g, me);
    }

    /** EmptyBox: the stories of the last day, one box per author (own first), with their users. */
    private RpcObject stories(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        Map<Integer, StoryBox> boxes = new LinkedHashMap<>();
        StoryBoxList list = new StoryBoxList();
        ArrayList<Stored> stories = new ArrayList<>();
        for (Stored s : messages) {
            if (s.story && s.date > now() - STORY_LIFETIME) {
                stories.add(s);
            }
        }
        stories.sort(Comparator.comparing((Stored s) -> s.fromId != me));
        for (Stored s : stories) {
            StoryBox box = boxes.get(s.fromId);
            if (box == null) {
                box = new StoryBox();
                box.userId = s.fromId;
                boxes.put(s.fromId, box);
                User author = server.users.get(s.fromId);
                if (author != null) {
                    list.items.add(author);
                }
            }
            if (s.id > box.lastMessageId) {
                box.lastMessageId = s.id;
                box.lastMessageDate = s.date;
            }
            if (!s.readBy.contains(me)) {
                box.unreadCount++;
            }
            list.entries.add(story(s, me));
        }
        list.boxes.addAll(boxes.values());
        return list;
    }

    /** LongListBox: the ids of the stories seen. */
    private RpcObject storiesSeen(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        MessageRange range = new MessageRange();
        int count = in.readInt(true);
        for (int i = 0; i < count; i++) {
            long id = in.readLong(true);
            for (Stored s : messages) {
                if (s.story && s.id == id && s.readBy.add(me)) {
                    s.seenAt.put(me, now());
                    range.fromId = Math.max(range.fromId, id);
                    range.limit++;
                }
            }
        }
        return range;
    }

    /**
     * SequencedBox: mode, story id. For the story's author, who saw it and when (mode 1), or who
     * answered it, when, and with which message (mode 2), with their users.
     */
    private RpcObject storyViewers(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        int mode = in.readInt(true);
        long id = in.readLong(true);
        StoryGroup group = new StoryGroup();
        Set<Integer> users = new LinkedHashSet<>();
        for (Stored s : messages) {
            if (mode == 1 && s.story && s.id == id && s.fromId == me) {
                for (Map.Entry<Integer, Integer> seen : s.seenAt.entrySet()) {
                    PlainStoryEntry entry = new PlainStoryEntry();
                    entry.userId = seen.getKey();
                    entry.unreadCount = seen.getValue();
                    group.entries.add(entry);
                    users.add(seen.getKey());
                }
            } else if (mode == 2 && !s.story && s.replyTo == id && s.toUser == me) {
                TimedStoryEntry entry = new TimedStoryEntry();
                entry.userId = s.fromId;
                entry.unreadCount = s.date;
                entry.lastMessageId = s.id;
                group.entries.add(entry);
                users.add(s.fromId);
            }
        }
        for (int userId : users) {
            if (server.users.containsKey(userId)) {
                group.items.add(server.users.get(userId));
            }
        }
        return group;
    }

    /** For tests: moves a story's date back by this many seconds. */
    void ageStory(long id, int seconds) {
        for (Stored s : messages) {
            if (s.story && s.id == id) {
                s.date -= seconds;
            }
        }
    }

    /**
     * IdVector: ids, peer, for everyone. For everyone (own messages only) the messages are gone and the
     * members, this user's other connections too, learn it (IdListEntry, max id -1, the ids); else only
     * this user no longer sees them.
     */
    private RpcObject delete(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        ArrayList<Long> ids = new ArrayList<>();
        int count = in.readInt(true);
        for (int i = 0; i < count; i++) {
            ids.add(in.readLong(true));
        }
        Location2 peer = Location2.read(in, in.readInt(true), true);
        boolean forEveryone = in.readBool(true);
        checkPeer(me, peer);
        ArrayList<Stored> found = new ArrayList<>();
        for (Stored s : messages) {
            boolean own = s.story ? peer instanceof UserPeer && s.fromId == me
                    : visible(s, me) && dialogKey(s, me) == peerKey(peer);
            if (ids.contains(s.id) && own) {
                if (forEveryone && s.fromId != me) {
                    throw new Failure(403, "MESSAGE_DELETE_FORBIDDEN");
                }
                found.add(s);
            }
        }
        for (Stored s : found) {
            if (forEveryone || s.story) {
                messages.remove(s);
                for (int member : members(s)) {
                    app.wire2.IdListEntry entry = new app.wire2.IdListEntry();
                    entry.peer = view(s, member).peer;
                    entry.date = now();
                    entry.maxId = -1;
                    entry.idList.add(s.id);
                    Message push = new Message();
                    push.children.add(entry);
                    server.pushToUser(member, member == me ? c : null, push);
                }
            } else {
                s.deletedFor.add(me);
            }
        }
        MessageRange range = new MessageRange();
        range.limit = found.size();
        return range;
    }

    /** PeerIdList: ids, marked, peer. Marks or unmarks the messages for this user alone. */
    private RpcObject star(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        ArrayList<Long> ids = new ArrayList<>();
        int count = in.readInt(true);
        for (int i = 0; i < count; i++) {
            ids.add(in.readLong(true));
        }
        boolean marked = in.readBool(true);
        Location2.read(in, in.readInt(true), true);
        for (Stored s : messages) {
            if (ids.contains(s.id) && visible(s, me)) {
                if (marked) {
                    s.starredBy.add(me);
                } else {
                    s.starredBy.remove(me);
                }
            }
        }
        server.log("messages " + ids + (marked ? " starred" : " unstarred") + " by " + me);
        return new EmptyMessageA();
    }

    /** ChatRequest: offset id, flags, peer (the own UserPeer for all chats). Flag 256: the marked ones. */
    private RpcObject favorites(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        long offsetId = in.readLong(true);
        int flags = in.readInt(true);
        Location2 peer = Location2.read(in, in.readInt(true), true);
        boolean all = peer instanceof UserPeer;
        if (!all) {
            checkPeer(me, peer);
        }
        ArrayList<Stored> found = new ArrayList<>();
        for (Stored s : newestFirst()) {
            if (visible(s, me) && (all || dialogKey(s, me) == peerKey(peer)) && (offsetId <= 0 || s.id < offsetId)
                    && ((flags & 256) == 0 || s.starredBy.contains(me)) && found.size() < 50) {
                found.add(s);
            }
        }
        return batch(found, me);
    }

    /**
     * PeerRequest: type, offset id, limit, peer. A dialog's media, newest first: type 1 all of it,
     * 2 to 6 one kind (photos, videos, songs, voice notes, documents: the app's kind 1 to 5, plus 1).
     */
    private RpcObject sharedMedia(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        int type = in.readInt(true);
        long offsetId = in.readLong(true);
        int limit = in.readInt(true);
        Location2 peer = Location2.read(in, in.readInt(true), true);
        checkPeer(me, peer);
        ArrayList<Stored> found = new ArrayList<>();
        for (Stored s : newestFirst()) {
            int kind = s.media instanceof FileLocation ? 1 : s.media instanceof FileInfo ? 2
                    : s.media instanceof DataEntry ? 3 : s.media instanceof StorageEntry ? 4 : s.media instanceof MessageMedia ? 5 : 0;
            if (visible(s, me) && dialogKey(s, me) == peerKey(peer) && kind > 0 && (type == 1 || type == kind + 1)
                    && (offsetId <= 0 || s.id < offsetId) && found.size() < limit) {
                found.add(s);
            }
        }
        return batch(found, me);
    }

    /** Removes a member from a group (or the member leaves); the members left are told. */
    void removeMember(int me, long chatId, int userId) throws Failure {
        Group g = groups.get(chatId);
        if (g == null || !g.members.contains(me)) {
            throw new Failure(400, "CHAT_ID_INVALID");
        }
        if (userId != me && g.creator != me) {
            throw new Failure(403, "CHAT_ADMIN_REQUIRED");
        }
        if (!g.members.contains(userId)) {
            throw new Failure(400, "USER_NOT_PARTICIPANT");
        }
        // The line reaches the member removed (or leaving) too.
        UserRemoved removal = new UserRemoved();
        removal.userId = userId;
        service(me, chatId, 0, removal);
        g.members.remove(userId);
        server.log("group " + chatId + ": " + userId + (userId == me ? " left" : " removed by " + me));
        Message removed = groupMessage(g, userId);
        removed.entities.get(0).kicked = userId != me;
        removed.entities.get(0).left = userId == me;
        server.pushToUser(userId, null, removed);
        for (int member : new ArrayList<>(g.members)) {
            server.pushToUser(member, null, groupMessage(g, member));
        }
        ArrayList<Integer> told = new ArrayList<>(g.members);
        if (userId != me) {
            told.add(userId);
        }
        server.admin.tell(g, me, told, userId == me ? "CHAT_USER_LEFT" : "CHAT_USER_REMOVED");
    }

    /** IdListHolder: ids. The asked messages this user may see (e.g. the ones replies quote). */
    private RpcObject byIds(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        ArrayList<Long> ids = new ArrayList<>();
        int count = in.readInt(true);
        for (int i = 0; i < count; i++) {
            ids.add(in.readLong(true));
        }
        ArrayList<Stored> found = new ArrayList<>();
        for (Stored s : messages) {
            if (ids.contains(s.id) && visible(s, me)) {
                found.add(s);
            }
        }
        return batch(found, me);
    }

    // ---------------------------------------------------------------- helpers

    /** Keeps a new message (once per random id) and pushes it to the other members. */
    private RpcObject store(Client c, int me, Location2 peer, Stored s) throws Failure {
        for (Stored old : messages) {
            if (old.fromId == me && s.randomId != 0 && old.randomId == s.randomId) {
                return reply(old.id);
            }
        }
        s.fromId = me;
        s.date = now();
        s.flags &= 2 | 4 | 16 | 0x80;
        if (peer instanceof ChatPeer) {
            Group g = groups.get(peer.chatId);
            if (g == null || !g.members.contains(me)) {
                throw new Failure(403, "CHAT_WRITE_FORBIDDEN");
            }
            s.chatId = g.id;
        } else if (peer instanceof UserPeer) {
            if (peer.userId != me) {
                throw new Failure(400, "PEER_ID_INVALID");
            }
            s.story = true;
        } else {
            if (!server.users.containsKey(peer.userId)) {
                throw new Failure(400, "PEER_ID_INVALID");
            }
            s.toUser = peer.userId;
            if (server.accounts.isBlocked(s.toUser, me)) {
                // The sender is blocked: the message is kept for the sender alone.
                s.deletedFor.add(s.toUser);
            }
        }
        keep(s, me);
        for (int member : members(s)) {
            if (s.deletedFor.contains(member)) {
                continue;
            }
            deliver(s, me, member, c);
            User from = server.users.get(me);
            if (s.chatId != 0 && member != me) {
                server.pushes.event(member, "CHAT_MESSAGE_" + pushKind(s), new String[]{from == null ? "" : from.pseudo,
                        groups.get(s.chatId).title, s.text}, "chat_id", s.chatId, "from_user_id", me, "msg_id", s.id, "random_id", s.randomId);
            }
        }
        if (s.toUser != 0 && s.toUser != me && !s.deletedFor.contains(s.toUser)) {
            server.pushes.newMessage(s.toUser, me, s.id, s.randomId, "MESSAGE_" + pushKind(s), s.text);
        }
        return reply(s.id);
    }

    /**
     * Stores a service line from the user who acted (the action says what happened) in a group (chatId) or a 1:1
     * dialog (toUser), and hands it to the chat's members as a new message; those hiddenFrom never see it.
     */
    Stored service(int me, long chatId, int toUser, MessageAction action, int... hiddenFrom) {
        Stored s = new Stored();
        s.fromId = me;
        s.chatId = chatId;
        s.toUser = toUser;
        s.action = action;
        s.date = now();
        for (int hidden : hiddenFrom) {
            s.deletedFor.add(hidden);
        }
        keep(s, me);
        for (int member : members(s)) {
            if (!s.deletedFor.contains(member)) {
                deliver(s, me, member, null);
            }
        }
        return s;
    }

    private void keep(Stored s, int me) {
        s.id = nextMessageId.getAndIncrement();
        s.readBy.add(me);
        messages.add(s);
        server.log((s.story ? "story " : s.action != null ? "service " + s.action.getClass().getSimpleName() + " " : "message ")
                + s.id + " from " + me + (s.chatId != 0 ? " to group " + s.chatId : s.story ? "" : " to user " + s.toUser));
    }

    /** Pushes a new message to one member (the sending client, c, gets it through its answer). */
    private void deliver(Stored s, int me, int member, Client c) {
        Message push = new Message();
        SignedEntry entry = new SignedEntry();
        entry.chat = s.story ? story(s, member) : view(s, member);
        entry.qts = s.id;
        entry.date = s.date;
        push.children.add(entry);
        User from = server.users.get(me);
        if (from != null) {
            push.inlines.add(from);
        }
        if (s.chatId != 0) {
            push.entities.add(chat(groups.get(s.chatId), member));
        }
        server.pushToUser(member, member == me ? c : null, push);
    }

    /** The push kind of a message after MESSAGE_ or CHAT_MESSAGE_: its media's, TEXT for text, NO_TEXT for a place. */
    private static String pushKind(Stored s) {
        TlObject m = s.media;
        if (m instanceof MessageMedia) {
            return m.attachments.stream().anyMatch(a -> a instanceof ComplexPayload) ? "STICKER"
                    : m.attachments.stream().anyMatch(a -> a instanceof EmptyPayload) ? "GIF" : "DOCUMENT";
        }
        return m instanceof FileLocation ? "PHOTO" : m instanceof FileInfo ? "VIDEO" : m instanceof KeyedDataEntry ? "VOICE"
                : m instanceof DataEntry ? "AUDIO" : m instanceof ListPayload ? "CONTACT"
                : m == null || m instanceof EmptyObject || m instanceof WebPage ? "TEXT" : "NO_TEXT";
    }

    private static RpcResponse reply(long id) {
        RpcResponse response = new RpcResponse();
        response.id = id;
        return response;
    }

    private static void readEntities(BufferStream in, ArrayList<Variant> into) {
        int count = in.readInt(true);
        for (int i = 0; i < count; i++) {
            into.add(Variant.readVariant(in, in.readInt(true), true));
        }
    }

    /** The message as this member sees it. */
    protocol.Message view(Stored s, int viewer) {
        protocol.Message m = s.action != null ? new GroupInfoPacket() : new FullMessage();
        m.action = s.action;
        m.id = s.id;
        m.fromId = s.fromId;
        m.date = s.date;
        m.text = s.text;
        m.flags = s.flags;
        if (s.fromId == viewer) {
            // The sender's message stays unread until another member read it.
            m.flags |= s.readBy.size() > 1 ? 8 : 8 | 32;
        } else if (!s.readBy.contains(viewer)) {
            m.flags |= 32;
        }
        if (s.starredBy.contains(viewer)) {
            m.flags |= 16384;
        }
        m.media = s.media;
        m.replyToMessageId = s.replyTo;
        m.entities.addAll(s.entities);
        if (s.chatId != 0) {
            ChatPeer peer = new ChatPeer();
            peer.chatId = s.chatId;
            peer.id = s.chatId;
            m.peer = peer;
            Group g = groups.get(s.chatId);
            m.recipientCount = g == null ? 0 : g.members.size() - 1;
            m.sentCount = s.readBy.size() - 1;
        } else if (s.story) {
            UserPeer peer = new UserPeer();
            peer.userId = s.fromId;
            peer.peerId = s.fromId;
            peer.id = s.fromId;
            m.peer = peer;
        } else {
            m.peer = contact(viewer == s.fromId ? s.toUser : s.fromId);
            m.receiptDate = s.date;
            m.readDate = s.readDate;
        }
        return m;
    }

    /** A story as this user sees it (GroupBasePacket): with its font, background and how many saw it. */
    GroupBasePacket story(Stored s, int viewer) {
        protocol.Message m = view(s, viewer);
        GroupBasePacket story = new GroupBasePacket();
        story.id = m.id;
        story.fromId = m.fromId;
        story.date = m.date;
        story.text = m.text;
        story.flags = m.flags;
        story.peer = m.peer;
        story.media = m.media;
        story.entities.addAll(m.entities);
        story.fontIdx = s.font;
        story.backgroundColor = s.background;
        story.views = s.seenAt.size();
        for (Stored reply : messages) {
            if (!reply.story && reply.replyTo == s.id && reply.toUser == s.fromId) {
                story.comments++;
            }
        }
        return story;
    }

    private static ContactKey contact(int userId) {
        ContactKey key = new ContactKey();
        key.userId = userId;
        key.peerId = userId;
        key.id = userId;
        return key;
    }

    private static ChatPeer chatPeer(long chatId) {
        ChatPeer peer = new ChatPeer();
        peer.chatId = chatId;
        peer.id = chatId;
        return peer;
    }

    private Message groupMessage(Group g, int viewer) {
        Message message = new Message();
        message.entities.add(chat(g, viewer));
        for (int member : new ArrayList<>(g.members)) {
            User user = server.users.get(member);
            if (user != null) {
                message.inlines.add(user);
            }
        }
        return message;
    }

    Chat chat(Group g, int viewer) {
        Chat chat = new Chat();
        chat.id = g.id;
        chat.title = g.title;
        chat.memberCount = g.members.size();
        chat.creator = g.creator == viewer;
        chat.canManage = chat.creator || server.calls.manages(g.id, viewer);
        chat.admin = server.admin.isAdmin(g, viewer);
        chat.permissions = g.permissions;
        chat.left = !g.members.contains(viewer);
        if (g.picture != null && !g.picture.isEmpty()) {
            chat.flags |= 512;
            chat.pictureName = g.picture;
            chat.pictureDC = g.pictureDC;
        }
        return chat;
    }

    private MessageBatch batch(List<Stored> found, int me) {
        MessageBatch batch = new MessageBatch();
        for (Stored s : found) {
            batch.messages.add(view(s, me));
        }
        batch.chats.addAll(chatsOf(found, me));
        batch.users.addAll(usersOf(found, me));
        return batch;
    }

    private ArrayList<Chat> chatsOf(Iterable<Stored> found, int me) {
        Map<Long, Chat> chats = new LinkedHashMap<>();
        for (Stored s : found) {
            if (s.chatId != 0 && groups.containsKey(s.chatId)) {
                chats.put(s.chatId, chat(groups.get(s.chatId), me));
            }
        }
        return new ArrayList<>(chats.values());
    }

    private ArrayList<User> usersOf(Iterable<Stored> found, int me) {
        Map<Integer, User> users = new LinkedHashMap<>();
        for (Stored s : found) {
            for (int id : new int[]{s.fromId, s.toUser}) {
                User user = server.users.get(id);
                if (user != null) {
                    users.put(id, user);
                }
            }
        }
        return new ArrayList<>(users.values());
    }

    private List<Stored> newestFirst() {
        ArrayList<Stored> list = new ArrayList<>(messages);
        list.sort(Comparator.comparingLong((Stored s) -> s.id).reversed());
        return list;
    }

    private Set<Integer> members(Stored s) {
        Set<Integer> members = new LinkedHashSet<>();
        if (s.chatId != 0) {
            Group g = groups.get(s.chatId);
            if (g != null) {
                members.addAll(new ArrayList<>(g.members));
            }
        } else {
            members.add(s.fromId);
            // A story is seen by every user.
            members.addAll(s.story ? server.users.keySet() : Set.of(s.toUser));
        }
        return members;
    }

    private boolean visible(Stored s, int me) {
        if (s.story || s.deletedFor.contains(me)) {
            return false;
        }
        if (s.chatId != 0) {
            Group g = groups.get(s.chatId);
            return g != null && g.members.contains(me);
        }
        return s.fromId == me || s.toUser == me;
    }

    /** Dialog ids as the app counts them: a user's id, or the negated group id. */
    private static long dialogKey(Stored s, int me) {
        return s.chatId != 0 ? -s.chatId : (s.fromId == me ? s.toUser : s.fromId);
    }

    private static long peerKey(Location2 peer) {
        return peer instanceof ChatPeer ? -peer.chatId : peer.userId;
    }

    private void checkPeer(int me, Location2 peer) throws Failure {
        if (peer instanceof ChatPeer) {
            Group g = groups.get(peer.chatId);
            if (g == null || !g.members.contains(me)) {
                throw new Failure(400, "CHANNEL_PRIVATE");
            }
        } else if (!server.users.containsKey(peer.userId)) {
            throw new Failure(400, "PEER_ID_INVALID");
        }
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }
}
