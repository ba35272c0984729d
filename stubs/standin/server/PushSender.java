package standin.server;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import app.crypto.CryptoUtils;
import app.crypto.MessageAesKey;

/**
 * The server's side of the device pushes (what it would hand to Firebase Messaging). Each session
 * gets a 256-byte push key in the answer to its hello; a session signed in to a user is a device of
 * that user. A push is JSON, encrypted with the device's key as MessagingService decrypts it: key
 * id (last 8 bytes of SHA-1 of the key), message key (last 16 bytes of SHA-1 of the length-prefixed
 * JSON), AES-CBC of length + JSON + padding, all URL-safe Base64: the data entry "p".
 */
public class PushSender {

    private final StandInServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, byte[]> keys = new ConcurrentHashMap<>();
    private final Map<Integer, String> last = new ConcurrentHashMap<>();
    private final Map<Long, List<app.wire2.Message>> waiting = new ConcurrentHashMap<>();

    PushSender(StandInServer server) {
        this.server = server;
    }

    /** The push key of a session, made the first time it is asked for. */
    byte[] keyFor(long sessionId) {
        return keys.computeIfAbsent(sessionId, id -> {
            byte[] key = new byte[256];
            random.nextBytes(key);
            return key;
        });
    }

    /** Whether the session has a connection to this server now. */
    private boolean connected(long sessionId) {
        for (StandInServer.Client client : server.clients) {
            if (client.sessionId == sessionId) {
                return true;
            }
        }
        return false;
    }

    /** Whether a device of the user is connected now. */
    public boolean connected(int userId) {
        for (StandInServer.Client client : server.clients) {
            if (client.userId() == userId) {
                return true;
            }
        }
        return false;
    }

    /** Keeps an update for each device of the user without a connection, until its next hello. */
    void keep(int userId, app.wire2.Message message) {
        server.sessions.forEach((session, user) -> {
            if (user == userId && !connected(session)) {
                waiting.computeIfAbsent(session, s -> new CopyOnWriteArrayList<>()).add(message);
            }
        });
    }

    /** Sends the updates kept for the session of a client that has just said hello. */
    void flush(StandInServer.Client client) {
        List<app.wire2.Message> kept = waiting.remove(client.sessionId);
        if (kept != null) {
            for (app.wire2.Message message : kept) {
                server.push(client, message);
            }
        }
    }

    /** A new message from one user to another (MESSAGE_ and its kind) with the sender's name and the text. */
    void newMessage(int toUser, int fromUser, long messageId, long randomId, String key, String text) {
        try {
            String name = server.users.get(fromUser).pseudo;
            JSONObject push = new JSONObject().put("pk", key).put("from_id", fromUser)
                    .put("from_user_id", fromUser).put("msg_id", messageId).put("random_id", randomId)
                    .put("payload_args", new JSONArray().put(name == null ? "" : name).put(text));
            send(toUser, push);
        } catch (Exception e) {
            server.log("push failed: " + e.getMessage());
        }
    }

    /**
     * A push of kind key to the user's devices: payload_args from args, and the fields the program
     * reads for that kind given as name, value pairs (from_id, chat_id, msg_id...).
     */
    void event(int toUser, String key, String[] args, Object... fields) {
        try {
            JSONArray payload = new JSONArray();
            for (String arg : args) {
                payload.put(arg == null ? "" : arg);
            }
            JSONObject push = new JSONObject().put("pk", key).put("payload_args", payload);
            for (int i = 0; i + 1 < fields.length; i += 2) {
                push.put((String) fields[i], fields[i + 1]);
            }
            send(toUser, push);
        } catch (Exception e) {
            server.log("push failed: " + e.getMessage());
        }
    }

    /**
     * A user's presence, kept on the user and told to the other connected users (UpdateUserStatus):
     * online for a while from now while a device is connected, else the time last seen.
     */
    void presence(int userId, boolean online) {
        app.chat.message.User user = server.users.get(userId);
        if (user == null) {
            return;
        }
        int now = (int) (System.currentTimeMillis() / 1000);
        user.status = online ? now + 300 : now;
        user.flags |= 128;
        app.wire2.UpdateUserStatus update = new app.wire2.UpdateUserStatus();
        update.userId = userId;
        update.status = user.status;
        app.wire2.Message message = new app.wire2.Message();
        message.children.add(update);
        for (StandInServer.Client client : server.clients) {
            if (client.userId() != 0 && client.userId() != userId) {
                server.push(client, message);
            }
        }
    }

    /** Ends the sessions of the user and tells their devices (SESSION_DESTROY). */
    public void sessionDestroyed(int userId) {
        try {
            for (long session : send(userId, new JSONObject().put("pk", "SESSION_DESTROY"))) {
                server.sessions.put(session, 0);
            }
        } catch (Exception e) {
            server.log("push failed: " + e.getMessage());
        }
    }

    /** The "p" entry of the last push sent to the user's devices, or null. */
    public String lastPayload(int userId) {
        return last.get(userId);
    }

    private ArrayList<Long> send(int userId, JSONObject push) throws Exception {
        ArrayList<Long> devices = new ArrayList<>();
        server.sessions.forEach((session, user) -> {
            if (user == userId && keys.containsKey(session)) {
                devices.add(session);
            }
        });
        for (long session : devices) {
            last.put(userId, encrypt(keys.get(session), push.toString()));
            server.log("push " + push.getString("pk") + " to user " + userId);
        }
        return devices;
    }

    static String encrypt(byte[] key, String json) throws Exception {
        byte[] text = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer plain = ByteBuffer.allocate((text.length + 4 + 15) / 16 * 16).order(ByteOrder.LITTLE_ENDIAN);
        plain.putInt(text.length).put(text);
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(java.util.Arrays.copyOf(plain.array(), text.length + 4));
        byte[] messageKey = java.util.Arrays.copyOfRange(hash, hash.length - 16, hash.length);
        MessageAesKey aes = CryptoUtils.deriveKeys(key, messageKey, true);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes.aesKey, "AES"), new IvParameterSpec(aes.aesIv));
        byte[] encrypted = cipher.doFinal(plain.array());
        byte[] keyHash = MessageDigest.getInstance("SHA-1").digest(key);
        ByteBuffer payload = ByteBuffer.allocate(24 + encrypted.length);
        payload.put(keyHash, keyHash.length - 8, 8).put(messageKey).put(encrypted);
        return Base64.getUrlEncoder().encodeToString(payload.array());
    }
}
