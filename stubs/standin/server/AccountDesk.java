package standin.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.chat.message.User;
import app.serial2.ChatIdHolder;
import app.serial2.ContactIdList;
import app.serial2.ContactIdListFactory;
import app.serial2.IdPair;
import app.serial2.PairContainerFactory;
import app.serial2.UserIdHolder;
import app.wire.Caption;
import app.wire.FlaggedTexts;
import app.wire.Note;
import app.wire.ObjectRef;
import app.wire.OptionalFields;
import app.wire.Tag;
import app.wire.schema.ActionListResponse;
import app.wire.schema.CompositeResponse;
import app.wire.schema.EmptyIdListA;
import app.wire.schema.EmptyIdListB;
import app.wire.schema.IdListBase;
import app.wire.schema.IdListWide;
import app.wire.schema.ProgressResponse;
import auth.requests.TokenResult;
import rpc.IntResult;
import rpc.RpcObject;
import rpc.RpcVector;
import standin.server.StandInServer.Client;
import standin.server.StandInServer.Failure;
import standin.server.StandInServer.Handler;
import transport.BufferStream;
import wire2.EmptyMessageA;
import wire2.EmptyMessageB;

/**
 * The stand-in server's account settings, in memory: user names (checked and saved), privacy rules
 * per user and type, the two-factor settings (enabled, password and hint, recovery e-mail verified
 * by a code) and each user's block list; it answers each user's contact list from the imported contacts the server keeps.
 */
final class AccountDesk {

    static final class Security {
        boolean enabled;
        String hint;
        String email;
    }

    private final StandInServer server;
    /** The rules of each user, by privacy type. */
    private final Map<Integer, Map<Integer, ArrayList<IdListBase>>> rules = new ConcurrentHashMap<>();
    private final Map<Integer, Security> security = new ConcurrentHashMap<>();
    /** The e-mail codes sent, by token: "user|e-mail", code. */
    private final Map<String, String[]> emailCodes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** The users each user blocked, with the date of each block. */
    private final Map<Integer, Map<Integer, Integer>> blocks = new ConcurrentHashMap<>();

    AccountDesk(StandInServer server) {
        this.server = server;
    }

    void register(Map<Integer, Handler> handlers) {
        handlers.put(new Caption().getClassId(), this::checkUsername);
        handlers.put(new Note().getClassId(), this::saveUsername);
        handlers.put(new ActionListResponse().getClassId(), this::savePrivacy);
        handlers.put(new ProgressResponse().getClassId(), this::privacy);
        handlers.put(new FlaggedTexts().getClassId(), this::saveSecurity);
        handlers.put(new ObjectRef().getClassId(), this::securityStatus);
        handlers.put(new UserIdHolder().getClassId(), this::block);
        handlers.put(new ChatIdHolder().getClassId(), this::unblock);
        handlers.put(new PairContainerFactory().getClassId(), this::blocked);
        handlers.put(new OptionalFields().getClassId(), this::saveProfile);
        handlers.put(new Tag().getClassId(), this::deleteAccount);
        handlers.put(new ContactIdListFactory().getClassId(), this::contacts);
    }

    /** ContactIdListFactory: the users this user imported that the server still lists, their ids then the users. */
    private RpcObject contacts(Client c, BufferStream in) throws Failure {
        ContactIdList list = new ContactIdList();
        for (int id : server.contacts.getOrDefault(server.requireUser(c), Set.of())) {
            User user = server.users.get(id);
            if (user != null) {
                list.ids.add(id);
                list.items.add(user);
            }
        }
        return list;
    }

    /** Caption: the name. EmptyMessageB when it is free (or already the user's own). */
    private RpcObject checkUsername(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        checkName(me, in.readString(true));
        return new EmptyMessageB();
    }

    /** Note: the name (empty clears it). The user as its owner gets it. */
    private RpcObject saveUsername(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        String name = in.readString(true);
        User user = server.users.get(me);
        synchronized (server.users) {
            if (name != null && !name.isEmpty()) {
                checkName(me, name);
            }
            user.username = name == null || name.isEmpty() ? null : name;
        }
        user.flags = User.computeFlags(user) | (user.flags & 128);
        server.log("user " + me + " is @" + user.username);
        BufferStream out = new BufferStream(user.toBytes());
        user.writeTo(out);
        BufferStream copy = new BufferStream(out.toByteArray());
        User self = User.readUser(copy, copy.readInt(true), true);
        self.flags |= 1;
        return self;
    }

    /**
     * OptionalFields: mask, [name] (bit 1), [picture url, image id] (bit 2). The name is 1 to 32
     * characters (FIRSTNAME_INVALID); the changed user is pushed to the others.
     */
    private RpcObject saveProfile(Client c, BufferStream in) throws Failure {
        User user = server.users.get(server.requireUser(c));
        int mask = in.readInt(true);
        if ((mask & 1) != 0) {
            String name = in.readString(true);
            name = name == null ? "" : name.trim();
            if (name.isEmpty() || name.length() > 32) {
                throw new Failure(400, "FIRSTNAME_INVALID");
            }
            user.pseudo = name;
        }
        if ((mask & 2) != 0) {
            user.pictureName = in.readString(true);
            user.pictureDC = in.readInt(true);
        }
        user.flags = User.computeFlags(user);
        server.log("user " + user.id + " is now " + user.pseudo + ", picture '" + user.pictureName + "'");
        server.pushUser(c, user);
        return new EmptyMessageA();
    }

    /** Tag: the reason. The signed-in user's account is deleted, and its sessions are no one's. */
    private RpcObject deleteAccount(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        String reason = in.readString(true);
        User user = server.users.remove(me);
        server.usersByPhone.remove(StandInServer.normalize(user.e164Phone));
        server.passwords.remove(me);
        security.remove(me);
        server.sessions.replaceAll((session, id) -> id == me ? 0 : id);
        server.log("deleted user " + me + ": " + reason);
        return new EmptyMessageA();
    }

    /** Letters and digits, not first a digit, 3 to 50 long (INVALID); held by nobody else (ALREADY_TAKEN). */
    private void checkName(int me, String name) throws Failure {
        if (name == null || !name.matches("[A-Za-z][A-Za-z0-9]{2,49}")) {
            throw new Failure(400, "INVALID");
        }
        for (User user : server.users.values()) {
            if (user.id != me && name.equalsIgnoreCase(user.username)) {
                throw new Failure(400, "ALREADY_TAKEN");
            }
        }
    }

    /** ActionListResponse: the privacy type, then its rules. The rules kept come back. */
    private RpcObject savePrivacy(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        int type = in.readInt(true);
        ArrayList<IdListBase> list = new ArrayList<>();
        int count = in.readInt(true);
        for (int i = 0; i < count; i++) {
            list.add(IdListBase.readIdList(in, in.readInt(true), true));
        }
        rules.computeIfAbsent(me, k -> new ConcurrentHashMap<>()).put(type, list);
        return composite(list);
    }

    /** ProgressResponse: the privacy type. Its rules (everybody when never saved, as admits applies). */
    private RpcObject privacy(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        int type = in.readInt(true);
        Map<Integer, ArrayList<IdListBase>> mine = rules.get(me);
        ArrayList<IdListBase> list = mine == null ? null : mine.get(type);
        return composite(list == null ? new ArrayList<>(List.of(new EmptyIdListA())) : list);
    }

    /** The rules with the users they name. */
    private CompositeResponse composite(ArrayList<IdListBase> list) {
        CompositeResponse response = new CompositeResponse();
        response.actions.addAll(list);
        for (IdListBase rule : list) {
            for (int id : rule.ids) {
                User user = server.users.get(id);
                if (user != null) {
                    response.labels.add(user);
                }
            }
        }
        return response;
    }

    /**
     * FlaggedTexts: mask, [password, [hint]] (bit 1, 2), [e-mail, code, token] (bit 4). With
     * fields it keeps the password (asked at sign-in) and hint, and the recovery e-mail once the
     * code sent to it is given back with its token (BAD_CODE else), and two-factor is on; without,
     * it is off.
     */
    private RpcObject saveSecurity(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        Security s = security.computeIfAbsent(me, k -> new Security());
        int mask = in.readInt(true);
        String password = (mask & 1) != 0 ? in.readString(true) : null;
        String hint = (mask & 3) == 3 ? in.readString(true) : null;
        if ((mask & 4) != 0) {
            String email = in.readString(true);
            String code = in.readString(true);
            String token = in.readString(true);
            if (email == null || !email.contains("@")) {
                throw new Failure(400, "EMAIL_INVALID");
            }
            String[] sent = token == null ? null : emailCodes.get(token);
            if (sent == null || !sent[0].equals(me + "|" + email) || !sent[1].equals(code)) {
                throw new Failure(400, "BAD_CODE");
            }
            emailCodes.remove(token);
            s.email = email;
        }
        if (password != null) {
            server.passwords.put(me, password);
            s.hint = hint;
        }
        s.enabled = mask != 0;
        if (!s.enabled) {
            s.hint = s.email = null;
            server.passwords.remove(me);
        }
        server.log("user " + me + " two-factor " + (s.enabled ? "on, hint '" + s.hint + "', recovery e-mail " + s.email : "off"));
        return new EmptyMessageA();
    }

    /**
     * PhoneCheckRequest from a signed-in user: token, the recovery e-mail to verify. A code is
     * "sent" to it (logged); its token answers.
     */
    TokenResult sendEmailCode(Client c, String email) throws Failure {
        int me = server.requireUser(c);
        if (email == null || !email.contains("@")) {
            throw new Failure(400, "EMAIL_INVALID");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        TokenResult result = new TokenResult();
        result.token = Long.toHexString(random.nextLong());
        emailCodes.put(result.token, new String[]{me + "|" + email, code});
        server.log("code for " + email + ": " + code);
        return result;
    }

    /** What a sign-in asking the password is refused with: "TFA", then "E" and "H" with "|e-mail" and "|hint" as set. */
    String tfaError(int userId) {
        Security s = security.getOrDefault(userId, new Security());
        return "TFA" + (s.email != null ? "E" : "") + (s.hint != null ? "H" : "")
                + (s.email != null ? "|" + s.email : "") + (s.hint != null ? "|" + s.hint : "");
    }

    /** ObjectRef: bit 1 two-factor on, bit 2 e-mail recovery set. */
    private RpcObject securityStatus(Client c, BufferStream in) throws Failure {
        Security s = security.get(server.requireUser(c));
        IntResult result = new IntResult();
        if (s != null) {
            result.value = (s.enabled ? 1 : 0) | (s.email != null ? 2 : 0);
        }
        return result;
    }

    /** UserIdHolder: user id. Blocks the user: no message from them reaches this user any more. */
    private RpcObject block(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        int userId = in.readInt(true);
        if (userId == me || !server.users.containsKey(userId)) {
            throw new Failure(400, "USER_ID_INVALID");
        }
        blocks.computeIfAbsent(me, k -> new ConcurrentHashMap<>()).putIfAbsent(userId, (int) (System.currentTimeMillis() / 1000));
        server.log("user " + me + " blocked " + userId);
        return new EmptyMessageB();
    }

    /** ChatIdHolder: user id. Unblocks the user. */
    private RpcObject unblock(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        int userId = in.readInt(true);
        blocks.computeIfAbsent(me, k -> new ConcurrentHashMap<>()).remove(userId);
        server.log("user " + me + " unblocked " + userId);
        return new EmptyMessageB();
    }

    /** PairContainerFactory: the users this user blocked, each with the date (IdPair). */
    private RpcObject blocked(Client c, BufferStream in) throws Failure {
        Map<Integer, Integer> mine = new LinkedHashMap<>(blocks.getOrDefault(server.requireUser(c), Map.of()));
        return new StandInServer.Raw(new RpcVector<IdPair>().getClassId(), out -> {
            out.writeInt(mine.size());
            for (Map.Entry<Integer, Integer> entry : mine.entrySet()) {
                out.writeInt(new IdPair().getClassId());
                out.writeInt(entry.getKey());
                out.writeInt(entry.getValue());
            }
        });
    }

    /** Whether this user blocked that one. */
    boolean isBlocked(int userId, int by) {
        return blocks.getOrDefault(userId, Map.of()).containsKey(by);
    }

    /**
     * Whether the user's rules of this privacy type let that one in: a user named in a list is let
     * in (IdListWide) or kept out (IdListNarrow); otherwise everybody (EmptyIdListA), the user's
     * contacts (EmptyIdListB) or nobody. A type never saved lets everybody in.
     */
    boolean admits(int userId, int type, int other) {
        ArrayList<IdListBase> list = rules.getOrDefault(userId, Map.of()).get(type);
        if (list == null) {
            return true;
        }
        for (IdListBase rule : list) {
            if (rule.ids.contains(other)) {
                return rule instanceof IdListWide;
            }
        }
        for (IdListBase rule : list) {
            if (rule instanceof EmptyIdListA
                    || rule instanceof EmptyIdListB && server.contacts.getOrDefault(userId, Set.of()).contains(other)) {
                return true;
            }
        }
        return false;
    }
}
