package standin.server;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.chat.message.User;
import app.serial2.ContactGroup;
import app.serial2.ImportedContact;
import app.wire.Description;
import app.wire.QuadTextValue;
import app.wire.schema.LabelResponse;
import auth.requests.Credentials;
import auth.requests.PhoneCheckRequest;
import auth.requests.PhoneCodeRequest;
import auth.requests.PhoneCodeSent;
import auth.requests.PingRequest;
import auth.requests.RegistrationRequest;
import auth.requests.ResendCodeRequest;
import auth.requests.SessionInfo;
import auth.requests.TokenResult;
import rpc.RpcError;
import rpc.RpcObject;
import transport.BufferStream;
import transport.DataStream;
import update.AppUpdate;
import update.InstallInfoRequest;
import wire2.EmptyMessageA;

/**
 * Stand-in for the app's server, on loopback. It reads each request's constructor id, reads the
 * fields in the order the request class writes them, answers from its own state (users, sessions,
 * sign-in codes here; messages, stories and groups in MessageStore, payments in PaymentDesk, calls and
 * rooms in CallRooms) with the project's schema classes, and pushes app.wire2.Message updates to
 * the other connected clients. Codes it "sends" are printed and kept (lastCode).
 *
 * Run by hand: java standin.server.StandInServer [port]; without a port it takes the one in
 * ipconfigv3 of stubs/remote_config.properties.
 */
public class StandInServer implements Closeable {

    /** A request handler: reads the request body, returns the reply or throws Failure. */
    interface Handler {
        RpcObject handle(Client client, BufferStream in) throws Failure;
    }

    /** An error answer: code and text, as RpcError carries them. */
    static class Failure extends Exception {
        final int code;

        Failure(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    /** A reply whose class has no writeTo: its constructor id, then the body as its readFrom reads it. */
    static class Raw extends RpcObject {
        interface Body {
            void write(DataStream out);
        }

        private final int id;
        private final Body body;

        Raw(int id, Body body) {
            this.id = id;
            this.body = body;
        }

        @Override
        public int getClassId() {
            return id;
        }

        @Override
        public void writeTo(DataStream out) {
            out.writeInt(id);
            body.write(out);
        }
    }

    static class Code {
        String code;
        String hash;
        long expires;
        final ArrayList<Long> sentTimes = new ArrayList<>();
    }

    class Client {
        final Socket socket;
        final OutputStream out;
        long sessionId;
        /** Set while a sign-in waits for the two-factor password. */
        int pendingTfaUser;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        int userId() {
            Integer id = sessions.get(sessionId);
            return id == null ? 0 : id;
        }
    }

    public static final long CODE_LIFETIME_MS = 5 * 60 * 1000;
    /** More code requests than this for one phone within FLOOD_WINDOW_MS give FLOOD_<seconds>. */
    public static final int FLOOD_LIMIT = 5;
    public static final long FLOOD_WINDOW_MS = 60 * 60 * 1000;

    private final ServerSocket serverSocket;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Handler> handlers = new HashMap<>();
    final List<Client> clients = new CopyOnWriteArrayList<>();
    final Map<Long, Integer> sessions = new ConcurrentHashMap<>();
    final Map<Integer, User> users = new ConcurrentHashMap<>();
    final Map<String, Integer> usersByPhone = new ConcurrentHashMap<>();
    /** Each user's imported contacts (user ids). */
    final Map<Integer, Set<Integer>> contacts = new ConcurrentHashMap<>();
    /** Numbers imported before their owner registered, with the users who imported them. */
    final Map<String, Set<Integer>> importedBefore = new ConcurrentHashMap<>();
    final Map<Integer, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Code> codes = new ConcurrentHashMap<>();
    private final Map<String, Integer> tfaTokens = new ConcurrentHashMap<>();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private int nextUserId = 1000;
    private volatile boolean updateAvailable;
    private volatile boolean closed;
    final MessageStore messages = new MessageStore(this);
    final PaymentDesk payments = new PaymentDesk(this);
    final CallRooms calls = new CallRooms(this);
    final AccountDesk accounts = new AccountDesk(this);
    final GroupAdmin admin = new GroupAdmin(this);
    public final PushSender pushes = new PushSender(this);
    public final StickerShelf stickers = new StickerShelf(this);
    final MediaHost media = new MediaHost(this);

    private static StandInServer shared;

    public StandInServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        registerHandlers();
        messages.register(handlers);
        payments.register(handlers);
        calls.register(handlers);
        admin.register(handlers);
        new VenueFinder(this).register(handlers);
        accounts.register(handlers);
        stickers.register(handlers);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * The one server of this process, as tests that run the app's transport need it (the app keeps
     * one connection for the process): started on a free port the first time, with a settings file
     * naming it (ipconfigv3) that the "ondjoss.remoteConfig" property points at.
     */
    public static synchronized StandInServer shared() throws IOException {
        if (shared == null) {
            StandInServer server = new StandInServer(0).start();
            File settings = File.createTempFile("remote_config", ".properties");
            settings.deleteOnExit();
            try (FileWriter w = new FileWriter(settings)) {
                w.write("ipconfigv3=1_127.0.0.1_" + server.getPort() + "\n");
                w.write("base_url=https://chatapp.example\nsupport_email=support@chatapp.example\n");
            }
            System.setProperty("ondjoss.remoteConfig", settings.getPath());
            server.media.routeHere();
            shared = server;
        }
        return shared;
    }

    public StandInServer start() {
        Thread thread = new Thread(this::acceptLoop, "standin-server");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    @Override
    public void close() throws IOException {
        closed = true;
        serverSocket.close();
        media.http.stop(0);
        for (Client client : clients) {
            client.socket.close();
        }
    }

    /** The last sign-in code sent to the phone (digits only), or null. */
    public String lastCode(String phone) {
        Code code = codes.get(normalize(phone));
        return code == null ? null : code.code;
    }

    /** Lets a sent code run out, as if its lifetime had passed. */
    public void expireCode(String phone) {
        Code code = codes.get(normalize(phone));
        if (code != null) {
            code.expires = 0;
        }
    }

    /** Sets the two-factor password of the user with this phone. */
    public void setPassword(String phone, String password) {
        Integer id = usersByPhone.get(normalize(phone));
        if (id != null) {
            passwords.put(id, password);
        }
    }

    /** Whether the update check answers that this version must be replaced. */
    public void setUpdateAvailable(boolean available) {
        updateAvailable = available;
    }

    public User findUser(String phone) {
        Integer id = usersByPhone.get(normalize(phone));
        return id == null ? null : users.get(id);
    }

    public List<String> getLog() {
        return log;
    }

    /** The bytes of an uploaded file once all its parts are in, else null. */
    public byte[] uploadedFile(long fileId) {
        return messages.file(fileId);
    }

    /** Settles a transfer as the money service would: paid gives SUCCESS, else FAILED; pushed to both sides. */
    public void completeTransfer(long transferId, boolean paid) {
        payments.complete(transferId, paid);
    }

    /** The status of a transfer (PENDING, SUCCESS, FAILED, WITHDRAWN), or null. */
    public String transferStatus(long transferId) {
        return payments.status(transferId);
    }

    void log(String line) {
        log.add(line);
        System.out.println("[standin] " + line);
    }

    static String normalize(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    private void registerHandlers() {
        // PingRequest: the app's logout; the session is no one's any more.
        handlers.put(new PingRequest().getClassId(), (c, in) -> {
            log("session of user " + c.userId() + " ended");
            bind(c, 0);
            return new EmptyMessageA();
        });
        handlers.put(InstallInfoRequest.CLASS_ID, (c, in) -> {
            InstallInfoRequest request = new InstallInfoRequest();
            request.readFrom(in, true);
            AppUpdate update = new AppUpdate();
            update.available = updateAvailable;
            log("update check from installer '" + request.installerPackage + "': " + updateAvailable);
            return update;
        });
        // PhoneCodeSent writes phone, codeHash, nextType; ResendCodeRequest and SessionInfo phone,
        // codeHash (and, where the class has it, the country code after them).
        handlers.put(new PhoneCodeSent().getClassId(), (c, in) -> sendCode(in.readString(true)));
        handlers.put(new ResendCodeRequest().getClassId(), (c, in) -> sendCode(in.readString(true)));
        handlers.put(new SessionInfo().getClassId(), (c, in) -> sendCode(in.readString(true)));
        // QuadTextValue: phone as typed, country iso, code hash, code.
        handlers.put(new QuadTextValue().getClassId(), (c, in) -> {
            String phone = in.readString(true);
            String country = in.readString(true);
            String hash = in.readString(true);
            String code = in.readString(true);
            User user = signIn(c, phone, hash, code);
            User stored = users.get(user.id);
            if (stored.countryIso == null && country != null && !country.isEmpty()) {
                stored.countryIso = country;
                stored.flags = User.computeFlags(stored) | (stored.flags & 128);
                return asSelf(stored);
            }
            return user;
        });
        // Description: the two-factor password.
        handlers.put(new Description().getClassId(), (c, in) -> checkPassword(c, in.readString(true)));
        // PhoneCheckRequest: token (or null), then "tfa" at sign-in (sends a recovery code) or the
        // recovery e-mail to verify (sends it a code); answers the code's token.
        handlers.put(new PhoneCheckRequest().getClassId(), (c, in) -> {
            String token = in.readString(true);
            String to = in.readString(true);
            return "tfa".equals(to) ? sendRecoveryCode(c, token) : accounts.sendEmailCode(c, to);
        });
        // PhoneCodeRequest in the two-factor flow: recovery code, token.
        handlers.put(new PhoneCodeRequest().getClassId(), (c, in) -> {
            String code = in.readString(true);
            return checkRecoveryCode(c, code, in.readString(true));
        });
        // RegistrationRequest as the profile setup fills it: name, phone indicator, country iso,
        // phone, version, photo digest, code hash.
        handlers.put(new RegistrationRequest().getClassId(), (c, in) -> {
            String name = in.readString(true);
            in.readInt(true);
            in.readString(true);
            String phone = in.readString(true);
            return register(c, phone, name, "");
        });
        // Credentials: phone, code hash, first name, last name.
        handlers.put(new Credentials().getClassId(), (c, in) -> {
            String phone = in.readString(true);
            String hash = in.readString(true);
            Code code = codes.get(normalize(phone));
            if (code == null || !code.hash.equals(hash)) {
                throw new Failure(400, "CODE_EXPIRED");
            }
            return register(c, phone, in.readString(true), in.readString(true));
        });
        // ContactGroup: count, then each ContactEntry (id, first name, last name, phone).
        handlers.put(new ContactGroup().getClassId(), (c, in) -> {
            int me = requireUser(c);
            ArrayList<ImportedContact> imported = new ArrayList<>();
            ArrayList<User> found = new ArrayList<>();
            int count = in.readInt(true);
            for (int i = 0; i < count; i++) {
                in.readInt(true);
                long clientId = in.readLong(true);
                in.readString(true);
                in.readString(true);
                String phone = normalize(in.readString(true));
                Integer id = usersByPhone.get(phone);
                if (id == null) {
                    importedBefore.computeIfAbsent(phone, k -> ConcurrentHashMap.newKeySet()).add(me);
                }
                if (id != null && id != me) {
                    ImportedContact contact = new ImportedContact();
                    contact.userId = id;
                    contact.clientId = clientId;
                    imported.add(contact);
                    found.add(users.get(id));
                    contacts.computeIfAbsent(me, k -> ConcurrentHashMap.newKeySet()).add(id);
                }
            }
            return new Raw(-427447610, out -> {
                out.writeInt(0);
                out.writeInt(found.size());
                for (User user : found) {
                    user.writeTo(out);
                }
                out.writeInt(imported.size());
                for (ImportedContact contact : imported) {
                    contact.writeTo(out);
                }
            });
        });
        // LabelResponse: the user name looked up.
        handlers.put(new LabelResponse().getClassId(), (c, in) -> {
            String name = in.readString(true);
            for (User user : users.values()) {
                if (user.username != null && user.username.equalsIgnoreCase(name)) {
                    return user;
                }
            }
            throw new Failure(404, "USERNAME_NOT_OCCUPIED");
        });
    }

    int requireUser(Client c) throws Failure {
        int id = c.userId();
        if (id == 0) {
            throw new Failure(401, "AUTH_KEY_UNREGISTERED");
        }
        return id;
    }

    private RpcObject sendCode(String phone) throws Failure {
        String digits = normalize(phone);
        if (digits.length() < 6 || digits.length() > 15) {
            throw new Failure(400, "PHONE_INVALID");
        }
        Code code = codes.computeIfAbsent(digits, k -> new Code());
        long now = System.currentTimeMillis();
        synchronized (code) {
            code.sentTimes.removeIf(t -> now - t > FLOOD_WINDOW_MS);
            if (code.sentTimes.size() >= FLOOD_LIMIT) {
                long wait = (code.sentTimes.get(0) + FLOOD_WINDOW_MS - now) / 1000 + 1;
                throw new Failure(420, "FLOOD_" + wait + "_" + code.hash + "_+" + digits);
            }
            code.sentTimes.add(now);
            code.code = String.format("%06d", random.nextInt(1000000));
            code.hash = Long.toHexString(random.nextLong());
            code.expires = now + CODE_LIFETIME_MS;
        }
        log("code for +" + digits + ": " + code.code);
        boolean registered = usersByPhone.containsKey(digits);
        String hash = code.hash;
        // As AuthResult.readFrom reads it: registered, code hash, number.
        return new Raw(983350415, out -> {
            out.writeBool(registered);
            out.writeString(hash);
            out.writeString("+" + digits);
        });
    }

    private User signIn(Client c, String phone, String hash, String entered) throws Failure {
        String digits = normalize(phone);
        Code code = codes.get(digits);
        if (code == null || code.hash == null || (hash != null && !hash.isEmpty() && !hash.equals(code.hash))) {
            throw new Failure(400, "CODE_EXPIRED");
        }
        if (System.currentTimeMillis() > code.expires) {
            throw new Failure(400, "CODE_EXPIRED");
        }
        if (entered == null || !entered.equals(code.code)) {
            throw new Failure(400, "BAD_CODE");
        }
        code.hash = null;
        Integer id = usersByPhone.get(digits);
        User user;
        if (id == null && users.containsKey(c.userId())) {
            // A signed-in session verifying a new number: its user moves there.
            user = users.get(c.userId());
            usersByPhone.remove(normalize(user.e164Phone));
            usersByPhone.put(digits, user.id);
            user.e164Phone = "+" + digits;
            user.flags = User.computeFlags(user);
            log("user " + user.id + " moved to +" + digits);
            pushUser(c, user);
        } else if (id == null) {
            user = new User();
            user.id = nextUserId();
            user.e164Phone = "+" + digits;
            user.pseudo = "";
            user.flags = User.computeFlags(user) | (user.flags & 128);
            users.put(user.id, user);
            usersByPhone.put(digits, user.id);
            log("new user " + user.id + " for +" + digits);
        } else {
            user = users.get(id);
            if (passwords.containsKey(id)) {
                c.pendingTfaUser = id;
                throw new Failure(401, accounts.tfaError(id));
            }
        }
        bind(c, user.id);
        return asSelf(user);
    }

    private User checkPassword(Client c, String password) throws Failure {
        int id = c.pendingTfaUser;
        if (id == 0) {
            throw new Failure(400, "TFA_NOT_REQUESTED");
        }
        if (password == null || !password.equals(passwords.get(id))) {
            throw new Failure(400, "BAD_PASSWORD");
        }
        c.pendingTfaUser = 0;
        bind(c, id);
        return asSelf(users.get(id));
    }

    private TokenResult sendRecoveryCode(Client c, String token) throws Failure {
        int id = c.pendingTfaUser;
        if (id == 0) {
            throw new Failure(400, "TFA_NOT_REQUESTED");
        }
        String digits = normalize(users.get(id).e164Phone);
        sendCode(digits);
        TokenResult result = new TokenResult();
        result.token = codes.get(digits).hash;
        tfaTokens.put(result.token, id);
        return result;
    }

    private User checkRecoveryCode(Client c, String entered, String token) throws Failure {
        Integer id = token == null ? null : tfaTokens.get(token);
        if (id == null) {
            throw new Failure(400, "CODE_EXPIRED");
        }
        Code code = codes.get(normalize(users.get(id).e164Phone));
        if (code == null || entered == null || !entered.equals(code.code)) {
            throw new Failure(400, "INVALID_CODE");
        }
        tfaTokens.remove(token);
        passwords.remove(id);
        c.pendingTfaUser = 0;
        bind(c, id);
        return asSelf(users.get(id));
    }

    private User register(Client c, String phone, String first, String last) throws Failure {
        int id = c.userId();
        if (id == 0) {
            Integer byPhone = usersByPhone.get(normalize(phone));
            if (byPhone != null) {
                throw new Failure(400, "USER_EXISTS");
            }
            User user = new User();
            user.id = id = nextUserId();
            user.e164Phone = "+" + normalize(phone);
            users.put(id, user);
            usersByPhone.put(normalize(phone), id);
            bind(c, id);
        }
        User user = users.get(id);
        String name = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
        if (name.isEmpty()) {
            throw new Failure(400, "FIRSTNAME_INVALID");
        }
        boolean joined = user.pseudo == null || user.pseudo.isEmpty();
        user.pseudo = name;
        user.flags = User.computeFlags(user) | (user.flags & 128);
        log("registered " + id + " as " + name);
        if (joined) {
            // Who imported the number has the new user as a contact, and is told (NEW_OD_USER).
            for (int importer : importedBefore.getOrDefault(normalize(user.e164Phone), Set.of())) {
                contacts.computeIfAbsent(importer, k -> ConcurrentHashMap.newKeySet()).add(user.id);
            }
            importedBefore.remove(normalize(user.e164Phone));
            contacts.forEach((importer, ids) -> {
                if (ids.contains(user.id)) {
                    pushes.event(importer, "NEW_OD_USER", new String[]{name}, "from_id", user.id, "from_user_id", user.id,
                            "random_id", random.nextInt(Integer.MAX_VALUE - 1) + 1);
                    messages.service(user.id, 0, importer, new actions.UserOnApp(), user.id);
                }
            });
        }
        pushUser(c, user);
        return asSelf(user);
    }

    /** The user as its owner gets it: the same fields, with flag bit 0 (this is you) set. */
    static User asSelf(User user) {
        BufferStream in = new BufferStream(serialize(user));
        User self = User.readUser(in, in.readInt(true), true);
        self.flags |= 1;
        return self;
    }

    /** Whether a code sent to this phone is the one entered, under the hash the code was sent with. */
    boolean checkCode(String phone, String hash, String entered) {
        Code code = codes.get(normalize(phone));
        return code != null && code.code != null && code.code.equals(entered) && hash != null && hash.equals(code.hash)
                && System.currentTimeMillis() <= code.expires;
    }

    /** Sends one update to every client signed in as the user, but the one given. */
    void pushToUser(int userId, Client except, app.wire2.Message message) {
        if (userId == 0) {
            return;
        }
        pushes.keep(userId, message);
        for (Client client : clients) {
            if (client != except && client.userId() == userId) {
                push(client, message);
            }
        }
    }

    /** Tells the other connected clients about a user whose profile changed. */
    void pushUser(Client from, User user) {
        app.wire2.Message message = new app.wire2.Message();
        message.inlines.add(user);
        for (Client client : clients) {
            if (client != from && client.userId() != 0) {
                push(client, message);
            }
        }
    }

    /** Sends one update to one client. */
    void push(Client client, app.wire2.Message message) {
        try {
            Frames.write(client.out, 0, Frames.PUSH, System.currentTimeMillis(), serialize(message));
        } catch (IOException e) {
            log("push failed: " + e.getMessage());
        }
    }

    private synchronized int nextUserId() {
        return nextUserId++;
    }

    private void bind(Client c, int userId) {
        sessions.put(c.sessionId, userId);
        pushes.presence(userId, true);
    }

    private static byte[] serialize(RpcObject object) {
        BufferStream out = new BufferStream(object.toBytes());
        object.writeTo(out);
        return out.toByteArray();
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket socket = serverSocket.accept();
                socket.setTcpNoDelay(true);
                Client client = new Client(socket);
                clients.add(client);
                Thread thread = new Thread(() -> serve(client), "standin-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (!closed) {
                    log("accept failed: " + e.getMessage());
                }
            }
        }
    }

    private void serve(Client client) {
        try {
            InputStream in = client.socket.getInputStream();
            Frames frame;
            while ((frame = Frames.read(in)) != null) {
                if (frame.kind == Frames.HELLO) {
                    hello(client, frame.payload);
                } else if (frame.kind == Frames.REQUEST) {
                    answer(client, frame.token, frame.payload);
                }
            }
        } catch (IOException e) {
            // The client went away.
        } finally {
            clients.remove(client);
            if (client.userId() != 0 && !pushes.connected(client.userId())) {
                pushes.presence(client.userId(), false);
            }
            try {
                client.socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Payload: long session id (0 for a new one), int user id. Answer: session id, 1 if new, push key. */
    private void hello(Client client, byte[] payload) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        long id = b.getLong();
        boolean created = id == 0 || !sessions.containsKey(id);
        if (created) {
            id = random.nextLong() & Long.MAX_VALUE;
            sessions.put(id, 0);
        }
        client.sessionId = id;
        ByteBuffer answer = ByteBuffer.allocate(12 + 256).order(ByteOrder.LITTLE_ENDIAN);
        answer.putLong(id).putInt(created ? 1 : 0).put(pushes.keyFor(id));
        Frames.write(client.out, 0, Frames.HELLO, System.currentTimeMillis(), answer.array());
        pushes.flush(client);
        if (client.userId() != 0) {
            pushes.presence(client.userId(), true);
        }
    }

    private void answer(Client client, int token, byte[] payload) throws IOException {
        BufferStream in = new BufferStream(payload);
        int id = in.readInt(true);
        Handler handler = handlers.get(id);
        byte[] reply;
        int kind;
        try {
            if (handler == null) {
                throw new Failure(400, "METHOD_UNKNOWN_" + Integer.toHexString(id));
            }
            User user = users.get(client.userId());
            if (user != null && user.status < System.currentTimeMillis() / 1000 + 60) {
                // Still here: online again for a while.
                pushes.presence(user.id, true);
            }
            RpcObject result = handler.handle(client, in);
            reply = serialize(result);
            kind = Frames.REPLY;
        } catch (Failure f) {
            RpcError error = new RpcError(f.code, f.getMessage());
            BufferStream out = new BufferStream(error.toBytes());
            out.writeInt(error.errorCode);
            out.writeString(error.errorMessage);
            reply = out.toByteArray();
            kind = Frames.ERROR;
        } catch (RuntimeException e) {
            BufferStream out = new BufferStream(64);
            out.writeInt(400);
            out.writeString("BAD_REQUEST");
            reply = out.toByteArray();
            kind = Frames.ERROR;
        }
        Frames.write(client.out, token, kind, System.currentTimeMillis(), reply);
    }

    public static void main(String[] args) throws Exception {
        int port;
        String baseUrl = "https://chatapp.example";
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        } else {
            Properties settings = new Properties();
            String path = System.getProperty("ondjoss.remoteConfig", "stubs/remote_config.properties");
            try (InputStream in = new FileInputStream(path)) {
                settings.load(in);
            }
            port = Integer.parseInt(settings.getProperty("ipconfigv3").split("_")[2]);
            baseUrl = settings.getProperty("base_url", baseUrl);
        }
        StandInServer server = new StandInServer(port).start();
        server.media.baseUrl = baseUrl;
        server.log("listening on 127.0.0.1:" + server.getPort() + ", media host on 127.0.0.1:" + server.media.getPort());
        Thread.currentThread().join();
    }
}
