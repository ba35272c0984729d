package standin.server;

import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import actions.AdminChanged;
import actions.GroupInfoChanged;
import actions.JoinedByLink;
import actions.UsersAdded;
import api.FeesRequest;
import api.GroupInfoRequest;
import api.GroupRequest;
import api.GroupInfoResponse;
import api.GroupRequest;
import api.JoinGroupRequest;
import api.LimitsResponse;
import app.chat.message.Chat;
import app.chat.message.User;
import app.wire.schema.CounterResponse;
import app.wire.schema.ItemWrapper;
import app.protocol.GroupData;
import app.wire2.Message;
import group.GroupMember;
import messages.UrlRequest;
import messages.UserList;
import net.tl.WebPage;
import rpc.RpcObject;
import standin.server.MessageStore.Group;
import standin.server.StandInServer.Client;
import standin.server.StandInServer.Failure;
import standin.server.StandInServer.Handler;
import transport.BufferStream;
import z9.AddMembersRequest;
import z9.SetAdminRequest;

/**
 * The stand-in server's group administration: admins and members' permission masks
 * (SetAdminRequest), invite links (FeesRequest) and the group preview behind a link
 * (GroupInfoRequest), which lists every member with its role and permissions, and joining by
 * that link (JoinGroupRequest), and the creator's edits of its name, picture and members' default
 * rights (GroupRequest), and an admin's adding of users (AddMembersRequest); a user's profile with the groups the caller shares with them
 * (CounterResponse, UserList); the preview of a link on the program's web host (UrlRequest).
 * Each group event is also pushed to the users it concerns, as the messaging service reads it, and leaves
 * its service line in the group's chat.
 */
final class GroupAdmin {

    private final StandInServer server;
    private final SecureRandom random = new SecureRandom();
    /** Per group: the admins, and each member's permission mask where one was set. */
    private final Map<Long, Map<Integer, Boolean>> admins = new ConcurrentHashMap<>();
    private final Map<Long, Map<Integer, Integer>> permissions = new ConcurrentHashMap<>();
    private final Map<Long, String> links = new ConcurrentHashMap<>();
    /** The privacy type of "who can add me to groups" (privacy.PrivacyPresenter.PRIV_TYPE_GROUPS). */
    private static final int GROUPS_PRIVACY = 2;

    GroupAdmin(StandInServer server) {
        this.server = server;
    }

    void register(Map<Integer, Handler> handlers) {
        handlers.put(SetAdminRequest.CLASS_ID, this::setRole);
        handlers.put(FeesRequest.CLASS_ID, this::link);
        handlers.put(GroupInfoRequest.CLASS_ID, this::preview);
        handlers.put(JoinGroupRequest.CLASS_ID, this::join);
        handlers.put(GroupRequest.CLASS_ID, this::edit);
        handlers.put(AddMembersRequest.CLASS_ID, this::addMembers);
        handlers.put(new CounterResponse().getClassId(), this::profile);
        handlers.put(new UserList().getClassId(), this::commonGroups);
        handlers.put(UrlRequest.CLASS_ID, this::webPage);
    }

    boolean isAdmin(Group g, int userId) {
        return g.creator == userId || admins.getOrDefault(g.id, Map.of()).containsKey(userId);
    }

    /**
     * SetAdminRequest: chat id, user id, role. Integer.MAX_VALUE makes an admin, Integer.MIN_VALUE
     * takes it back, any other value is the member's permission mask. Only the creator or an admin
     * may change a role, never the creator's; the reply is the group as the caller sees it.
     */
    private RpcObject setRole(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        long chatId = in.readLong(true);
        int userId = in.readInt(true);
        int role = in.readInt(true);
        Group g = server.messages.group(chatId);
        if (g == null || !g.members.contains(me)) {
            throw new Failure(400, "CHAT_ID_INVALID");
        }
        if (!isAdmin(g, me) || userId == g.creator) {
            throw new Failure(403, "CHAT_ADMIN_REQUIRED");
        }
        if (!g.members.contains(userId)) {
            throw new Failure(400, "USER_NOT_PARTICIPANT");
        }
        Map<Integer, Boolean> groupAdmins = admins.computeIfAbsent(chatId, k -> new ConcurrentHashMap<>());
        boolean wasAdmin = groupAdmins.containsKey(userId);
        if (role == Integer.MAX_VALUE) {
            groupAdmins.put(userId, true);
        } else if (role == Integer.MIN_VALUE) {
            groupAdmins.remove(userId);
        } else {
            permissions.computeIfAbsent(chatId, k -> new ConcurrentHashMap<>()).put(userId, role);
        }
        server.log("group " + chatId + ": role of " + userId + " set to " + role + " by " + me);
        changed(g, c);
        if (wasAdmin != groupAdmins.containsKey(userId)) {
            AdminChanged line = new AdminChanged();
            line.userId = userId;
            line.flags = wasAdmin ? 0 : 1;
            server.messages.service(me, chatId, 0, line);
        }
        return message(g, me);
    }

    /** A group changed (name, a member's rights): every member gets it as they see it. */
    private void changed(Group g, Client from) {
        int me = from.userId();
        for (int member : new ArrayList<>(g.members)) {
            server.pushToUser(member, member == me ? from : null, message(g, member));
        }
    }

    /**
     * FeesRequest: chat id, reset. The group's invite hash, made on first use or when reset; any
     * member reads it (the app finds the members through it), admins alone reset it.
     */
    private RpcObject link(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        long chatId = in.readLong(true);
        boolean reset = in.readBool(true);
        Group g = server.messages.group(chatId);
        if (g == null || !g.members.contains(me)) {
            throw new Failure(400, "CHAT_ID_INVALID");
        }
        if (reset && !isAdmin(g, me)) {
            throw new Failure(403, "CHAT_ADMIN_REQUIRED");
        }
        if (reset || !links.containsKey(chatId)) {
            links.put(chatId, Long.toHexString(random.nextLong()));
        }
        LimitsResponse response = new LimitsResponse();
        response.inviteHash = links.get(chatId);
        return response;
    }

    /** GroupInfoRequest: invite hash. The group, its creator and members with their roles, and their users. */
    private RpcObject preview(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        String hash = in.readString(true);
        for (Map.Entry<Long, String> link : links.entrySet()) {
            Group g = server.messages.group(link.getKey());
            if (g == null || !link.getValue().equals(hash)) {
                continue;
            }
            GroupInfoResponse response = new GroupInfoResponse();
            response.groupId = g.id;
            response.flags = 1;
            for (int id : new ArrayList<>(g.members)) {
                GroupMember member = new GroupMember();
                member.userId = id;
                member.flags = (id == g.creator ? 1 : 0) | (isAdmin(g, id) ? 2 : 0);
                member.inviterId = id == g.creator ? 0 : g.creator;
                member.permissions = permissions.getOrDefault(g.id, Map.of()).getOrDefault(id, g.permissions);
                response.members.add(member);
                if (id == g.creator) {
                    response.creatorMember = member;
                }
                User user = server.users.get(id);
                if (user != null) {
                    response.users.add(id == me ? StandInServer.asSelf(user) : user);
                }
            }
            response.chats.add(server.messages.chat(g, me));
            return response;
        }
        throw new Failure(404, "INVITE_HASH_INVALID");
    }

    /**
     * JoinGroupRequest: invite hash. Adds the caller to the group behind the link (GROUP_NOT_FOUND,
     * ALREADY_INSIDE, MAX_REACHED otherwise) and pushes the chat, with its users, to every member.
     */
    private RpcObject join(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        String hash = in.readString(true);
        Group g = null;
        for (Map.Entry<Long, String> link : links.entrySet()) {
            if (link.getValue().equals(hash)) {
                g = server.messages.group(link.getKey());
            }
        }
        if (g == null) {
            throw new Failure(404, "GROUP_NOT_FOUND");
        }
        if (g.members.contains(me)) {
            throw new Failure(400, "ALREADY_INSIDE");
        }
        if (g.members.size() >= MessageStore.MAX_MEMBERS) {
            throw new Failure(400, "MAX_REACHED");
        }
        g.members.add(me);
        server.log("group " + g.id + ": " + me + " joined by link");
        for (int member : new ArrayList<>(g.members)) {
            server.pushToUser(member, member == me ? c : null, withUsers(g, member));
        }
        tell(g, me, g.members, "CHAT_USER_JOINED");
        JoinedByLink joined = new JoinedByLink();
        joined.userId = me;
        server.messages.service(me, g.id, 0, joined);
        return withUsers(g, me);
    }

    /**
     * GroupRequest: chat id, the members' default rights, changes, name, icon option and, when
     * changes bit 1 is set, the picture. The creator's only; the group is pushed to every member.
     */
    private RpcObject edit(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        GroupRequest request = new GroupRequest();
        request.readFrom(in, true);
        Group g = server.messages.group(request.chatId);
        if (g == null || !g.members.contains(me)) {
            throw new Failure(400, "GROUP_NOT_FOUND");
        }
        if (g.creator != me) {
            throw new Failure(403, "NOT_AUTHORIZED");
        }
        if (request.name == null || request.name.trim().isEmpty()) {
            throw new Failure(400, "SUBJECT_EMPTY");
        }
        String title = g.title;
        int rights = g.permissions;
        g.title = request.name.trim();
        g.permissions = request.flags;
        if ((request.changes & 1) != 0) {
            g.picture = request.pictureName;
            g.pictureDC = request.pictureDC;
        }
        server.log("group " + g.id + " edited by " + me + ": '" + g.title + "', rights " + g.permissions);
        for (int member : new ArrayList<>(g.members)) {
            server.pushToUser(member, c, message(g, member));
        }
        if (!g.title.equals(title)) {
            tell(g, me, g.members, "CHAT_TITLE_CHANGED", title, g.title);
            GroupInfoChanged subject = new GroupInfoChanged();
            subject.flags = 4;
            subject.oldSubject = title;
            subject.newSubject = g.title;
            server.messages.service(me, g.id, 0, subject);
        }
        if ((request.changes & 1) != 0) {
            boolean deleted = g.picture == null || g.picture.isEmpty();
            tell(g, me, g.members, deleted ? "CHAT_ICON_DELETED" : "CHAT_ICON_CHANGED");
            GroupInfoChanged icon = new GroupInfoChanged();
            icon.flags = deleted ? 1 | 2 : 1;
            server.messages.service(me, g.id, 0, icon);
        }
        if (g.permissions != rights) {
            tell(g, me, g.members, "CHAT_INFO_UPDATED_BY_USER");
        }
        return message(g, me);
    }

    /**
     * AddMembersRequest: chat id, user ids. An admin adds users who are not yet members
     * (USER_EXISTS_<id>) and whose "who can add me to groups" rule lets the admin in (PRIVACY); the
     * group, with its users, is pushed to every member, the new ones included.
     */
    private RpcObject addMembers(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        AddMembersRequest request = new AddMembersRequest();
        request.readFrom(in, true);
        Group g = server.messages.group(request.chatId);
        if (g == null) {
            throw new Failure(400, "GROUP_NOT_FOUND");
        }
        if (!g.members.contains(me)) {
            throw new Failure(403, "SELF_NOT_MEMBER");
        }
        if (!isAdmin(g, me)) {
            throw new Failure(403, "NOT_AUTHORIZED");
        }
        if (request.userIds.isEmpty()) {
            throw new Failure(400, "EMPTY_USERS");
        }
        for (int id : request.userIds) {
            if (!server.users.containsKey(id)) {
                throw new Failure(400, "USER_ID_INVALID");
            }
            if (g.members.contains(id)) {
                throw new Failure(400, "USER_EXISTS_" + id);
            }
            if (!server.accounts.admits(id, GROUPS_PRIVACY, me)) {
                throw new Failure(403, "PRIVACY");
            }
        }
        if (g.members.size() + request.userIds.size() > MessageStore.MAX_MEMBERS) {
            throw new Failure(400, "MAX_REACHED");
        }
        g.members.addAll(request.userIds);
        server.log("group " + g.id + ": " + request.userIds + " added by " + me);
        for (int member : new ArrayList<>(g.members)) {
            server.pushToUser(member, member == me ? c : null, withUsers(g, member));
        }
        tell(g, me, request.userIds, "CHAT_INVITE_ME");
        UsersAdded added = new UsersAdded();
        added.userIds.addAll(request.userIds);
        server.messages.service(me, g.id, 0, added);
        return withUsers(g, me);
    }

    /**
     * A group event pushed to each of the users but the one who did it (CHAT_CREATED,
     * CHAT_USER_JOINED...): payload_args the doer's name, the group's title, then args; the
     * group and the doer as the messaging service reads them, and an id after the group's messages.
     */
    void tell(Group g, int by, Collection<Integer> to, String key, String... args) {
        User user = server.users.get(by);
        List<String> payload = new ArrayList<>(List.of(user == null || user.pseudo == null ? "" : user.pseudo, g.title));
        payload.addAll(List.of(args));
        long messageId = server.messages.nextId();
        for (int member : new ArrayList<>(to)) {
            if (member != by) {
                server.pushes.event(member, key, payload.toArray(new String[0]), "chat_id", g.id, "from_user_id", by, "msg_id", messageId);
            }
        }
    }

    /** CounterResponse: user id. The user and how many groups the caller shares with them (ItemWrapper). */
    private RpcObject profile(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        User user = server.users.get(in.readInt(true));
        if (user == null) {
            throw new Failure(400, "USER_ID_INVALID");
        }
        ItemWrapper info = new ItemWrapper();
        info.item = user.id == me ? StandInServer.asSelf(user) : user;
        // 4: the media shared with the user can be listed.
        info.kind = 4;
        info.extra = common(me, user.id).size();
        return info;
    }

    /** UserList: user id. The groups the caller shares with that user. */
    private RpcObject commonGroups(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        ArrayList<Chat> chats = common(me, in.readInt(true));
        return new StandInServer.Raw(1521869211, out -> {
            out.writeInt(chats.size());
            for (Chat chat : chats) {
                chat.writeTo(out);
            }
        });
    }

    private ArrayList<Chat> common(int me, int userId) {
        ArrayList<Chat> chats = new ArrayList<>();
        for (Group g : server.messages.groups()) {
            if (g.members.contains(me) && g.members.contains(userId)) {
                chats.add(message(g, me).entities.get(0));
            }
        }
        return chats;
    }

    private Message withUsers(Group g, int viewer) {
        Message message = message(g, viewer);
        for (int member : new ArrayList<>(g.members)) {
            User user = server.users.get(member);
            if (user != null) {
                message.inlines.add(user);
            }
        }
        return message;
    }

    private Message message(Group g, int viewer) {
        Message message = new Message();
        Chat chat = server.messages.chat(g, viewer);
        chat.admin = isAdmin(g, viewer);
        message.entities.add(chat);
        return message;
    }

    /**
     * UrlRequest: url. Nothing is fetched: a link on the program's web host (base_url) shows what
     * this server holds behind it, a group invite link the group's title, a user link the user's
     * name, a sticker set link the set's name; any other link is WEBPAGE_EMPTY.
     */
    private RpcObject webPage(Client c, BufferStream in) throws Failure {
        server.requireUser(c);
        String url = in.readString(true);
        String address = url == null ? "" : url.replaceFirst("(?i)^https?://", "");
        String site = URI.create(server.media.baseUrl).getHost();
        String[] path = address.regionMatches(true, 0, site + "/", 0, site.length() + 1) ? address.substring(site.length() + 1).split("/") : new String[0];
        String title = null;
        if (path.length == 2 && path[0].equals("group")) {
            for (Map.Entry<Long, String> link : links.entrySet()) {
                Group g = server.messages.group(link.getKey());
                if (g != null && link.getValue().equals(path[1])) {
                    title = g.title;
                }
            }
        } else if (path.length == 2 && path[0].equals("u")) {
            for (User user : server.users.values()) {
                if (path[1].equalsIgnoreCase(user.username)) {
                    title = user.pseudo;
                }
            }
        } else if (path.length == 2 && path[0].equals("stickers")) {
            for (GroupData set : server.stickers.sets.values()) {
                if (path[1].equalsIgnoreCase(set.path)) {
                    title = set.host;
                }
            }
        }
        if (title == null) {
            throw new Failure(400, "WEBPAGE_EMPTY");
        }
        WebPage page = new WebPage();
        page.url = url;
        page.displayUrl = address;
        page.siteName = site;
        page.pageTitle = title;
        page.title2 = title;
        return page;
    }
}
