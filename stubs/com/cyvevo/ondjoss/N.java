package com.cyvevo.ondjoss;

import com.cyvevo.ondjoss.cb.OnQuickAckCallback;
import com.cyvevo.ondjoss.cb.OnWriteToSocketCallback;
import com.cyvevo.ondjoss.cb.RequestCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import sessionmanager.NetworkManager;
import sessionmanager.NetworkStats;
import standin.server.Frames;
import transport.BufferStream;

/**
 * Stand-in for the native transport library: the same static calls, in Java. Each request is
 * framed (standin.server.Frames) over one TCP connection to the datacenter address the app applied
 * (applyDatacenterAddress, from the Remote Config key ipconfigv3). Replies and pushes are handed to
 * Java as BufferStream handles; errors as (code, text). Connection states: 1 connecting, 2 not
 * connected, 3 connected, 4 synchronizing (hello sent, answer not yet read).
 */
public class N {

    private static final Object lock = new Object();
    private static final Map<Integer, InetSocketAddress> datacenters = new ConcurrentHashMap<>();
    private static final Map<Integer, Pending> pending = new ConcurrentHashMap<>();

    private static volatile int connectionState = 2;
    private static volatile long timeDifferenceMillis;
    private static volatile boolean networkAvailable = true;
    private static volatile boolean paused;
    private static volatile int userId;
    private static volatile int networkType;
    private static volatile long sessionId;
    private static volatile boolean pushConnection;
    private static String configPath;
    private static Socket socket;
    private static OutputStream out;
    private static Thread connectionThread;
    private static int generation;

    private static final class Pending {
        final byte[] data;
        final RequestCallback callback;
        final OnWriteToSocketCallback onWrite;
        final OnQuickAckCallback onQuickAck;
        volatile int guid;

        Pending(byte[] data, RequestCallback callback, OnQuickAckCallback onQuickAck, OnWriteToSocketCallback onWrite) {
            this.data = data;
            this.callback = callback;
            this.onQuickAck = onQuickAck;
            this.onWrite = onWrite;
        }
    }

    public static void init(int apiVersion, String deviceModel, String systemVersion, String appVersion, String langCode, String configPath, int userVersion, boolean usePushConnection, boolean online, int networkType, int deviceClass) {
        synchronized (lock) {
            N.configPath = configPath;
            pushConnection = usePushConnection;
            networkAvailable = online;
            N.networkType = networkType;
            sessionId = readSession();
        }
        if (datacenters.isEmpty()) {
            // No address yet: ask the app for its config, which applies one.
            NetworkManager.postStartConfigFetch(1);
        } else {
            reconnect();
        }
    }

    public static void applyDatacenterAddress(int datacenterId, String ipAddress, int port) {
        InetSocketAddress address = new InetSocketAddress(ipAddress, port);
        InetSocketAddress old = datacenters.put(datacenterId, address);
        if (!address.equals(old) && datacenterId == currentDatacenter()) {
            reconnect();
        }
    }

    private static int currentDatacenter() {
        int best = Integer.MAX_VALUE;
        for (int dc : datacenters.keySet()) {
            best = Math.min(best, dc);
        }
        return best;
    }

    public static void updateDcSettings() {
        if (connectionState == 2) {
            reconnect();
        }
    }

    public static void sendRequest(ByteBuffer buffer, RequestCallback callback, OnQuickAckCallback onQuickAck, OnWriteToSocketCallback onWriteToSocket, int flags, int connectionType, boolean immediate, int token) {
        byte[] data = new byte[buffer.position() > 0 ? buffer.position() : buffer.limit()];
        for (int i = 0; i < data.length; i++) {
            data[i] = buffer.get(i);
        }
        Pending request = new Pending(data, callback, onQuickAck, onWriteToSocket);
        pending.put(token, request);
        if (connectionState == 3) {
            write(token, request);
        } else if (connectionState == 2) {
            reconnect();
        }
    }

    public static void bindRequestToGuid(int token, int guid) {
        Pending request = pending.get(token);
        if (request != null) {
            request.guid = guid;
        }
    }

    public static void cancelRequest(int token, boolean notifyServer) {
        if (pending.remove(token) != null && notifyServer) {
            sendFrame(token, Frames.CANCEL, new byte[0]);
        }
    }

    public static void cancelRequestsForGuid(int guid) {
        for (Iterator<Map.Entry<Integer, Pending>> it = pending.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Pending> entry = it.next();
            if (entry.getValue().guid == guid) {
                it.remove();
                sendFrame(entry.getKey(), Frames.CANCEL, new byte[0]);
            }
        }
    }

    public static int getConnectionState() {
        return connectionState;
    }

    public static int getCurrentTime() {
        return (int) (getCurrentTimeMillis() / 1000);
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis() + timeDifferenceMillis;
    }

    public static int getTimeDifference() {
        return (int) (timeDifferenceMillis / 1000);
    }

    public static void pauseNetwork() {
        paused = true;
    }

    public static void resumeNetwork(boolean partial) {
        paused = false;
        if (connectionState == 2) {
            reconnect();
        }
    }

    public static void setPushConnectionEnabled(boolean value) {
        pushConnection = value;
    }

    public static void setUserId(int id) {
        userId = id;
    }

    public static void setNetworkAvailable(boolean available, int networkType, boolean slow) {
        boolean was = networkAvailable;
        networkAvailable = available;
        N.networkType = networkType;
        if (available != was) {
            reconnect();
        }
    }

    /**
     * Drops every request and the connection. resetKeys also forgets the session, so the server
     * no longer knows who this client is.
     */
    public static void cleanUp(boolean resetKeys) {
        pending.clear();
        if (resetKeys) {
            sessionId = 0;
            userId = 0;
            File file = sessionFile();
            if (file != null) {
                file.delete();
            }
        }
        reconnect();
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static void setState(int state) {
        if (connectionState != state) {
            connectionState = state;
            NetworkManager.postSetConnectionState(state);
        }
    }

    /**
     * Closes the current connection (if any) and starts a new connection thread.
     */
    private static void reconnect() {
        synchronized (lock) {
            generation++;
            closeSocket();
            InetSocketAddress address = datacenters.get(currentDatacenter());
            if (address == null || !networkAvailable) {
                setState(2);
                return;
            }
            final int gen = generation;
            setState(1);
            connectionThread = new Thread(() -> runConnection(address, gen), "N-connection");
            connectionThread.setDaemon(true);
            connectionThread.start();
        }
    }

    private static void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
            out = null;
        }
    }

    private static void runConnection(InetSocketAddress address, int gen) {
        int delay = 500;
        while (true) {
            Socket s = new Socket();
            try {
                s.connect(address, 5000);
                s.setTcpNoDelay(true);
                InputStream in = s.getInputStream();
                synchronized (lock) {
                    if (gen != generation) {
                        s.close();
                        return;
                    }
                    socket = s;
                    out = s.getOutputStream();
                }
                setState(4);
                ByteBuffer hello = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
                hello.putLong(sessionId).putInt(userId);
                Frames.write(out, 0, Frames.HELLO, 0, hello.array());
                delay = 500;
                readLoop(in, gen);
            } catch (IOException e) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            synchronized (lock) {
                if (gen != generation) {
                    return;
                }
                socket = null;
                out = null;
                setState(1);
            }
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return;
            }
            delay = Math.min(delay * 2, 8000);
        }
    }

    private static void readLoop(InputStream in, int gen) throws IOException {
        Frames frame;
        while ((frame = Frames.read(in)) != null) {
            if (gen != generation) {
                return;
            }
            NetworkStats.getInstance().addReceivedBytes(networkType, 6, frame.payload.length + 20);
            if (frame.time != 0) {
                timeDifferenceMillis = frame.time - System.currentTimeMillis();
            }
            switch (frame.kind) {
                case Frames.HELLO: {
                    ByteBuffer b = ByteBuffer.wrap(frame.payload).order(ByteOrder.LITTLE_ENDIAN);
                    long id = b.getLong();
                    boolean created = b.getInt() != 0;
                    // The session's push key, with which the server encrypts the device's pushes.
                    byte[] pushKey = new byte[b.remaining()];
                    b.get(pushKey);
                    if (pushKey.length > 0 && !java.util.Arrays.equals(pushKey, app.settings.AppPreferences.getInstance().getPushKey())) {
                        app.settings.AppPreferences.getInstance().setPushKey(pushKey);
                    }
                    if (id != sessionId) {
                        sessionId = id;
                        writeSession(id);
                    }
                    setState(3);
                    if (created) {
                        NetworkManager.onSessionCreated();
                    }
                    // Requests waiting for the connection, and those in flight when it dropped.
                    ArrayList<Integer> tokens = new ArrayList<>(pending.keySet());
                    java.util.Collections.sort(tokens);
                    for (int token : tokens) {
                        Pending request = pending.get(token);
                        if (request != null) {
                            write(token, request);
                        }
                    }
                    break;
                }
                case Frames.REPLY: {
                    Pending request = pending.remove(frame.token);
                    if (request != null) {
                        long handle = BufferStream.register(ByteBuffer.wrap(frame.payload).order(ByteOrder.LITTLE_ENDIAN));
                        request.callback.run(handle, 0, null);
                    }
                    break;
                }
                case Frames.ERROR: {
                    Pending request = pending.remove(frame.token);
                    if (request != null) {
                        BufferStream b = new BufferStream(frame.payload);
                        int code = b.readInt(true);
                        String text = b.readString(true);
                        request.callback.run(0, code, text);
                    }
                    break;
                }
                case Frames.PUSH:
                    NetworkManager.handleIncomingObject(BufferStream.register(ByteBuffer.wrap(frame.payload).order(ByteOrder.LITTLE_ENDIAN)));
                    break;
                default:
                    break;
            }
        }
        throw new IOException("Connection closed");
    }

    private static void write(int token, Pending request) {
        if (sendFrame(token, Frames.REQUEST, request.data)) {
            if (request.onWrite != null) {
                request.onWrite.run();
            }
            if (request.onQuickAck != null) {
                request.onQuickAck.run();
            }
        }
    }

    private static boolean sendFrame(int token, int kind, byte[] payload) {
        OutputStream o = out;
        if (o == null) {
            return false;
        }
        try {
            Frames.write(o, token, kind, 0, payload);
            NetworkStats.getInstance().addSentBytes(networkType, 6, payload.length + 20);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static File sessionFile() {
        return configPath == null ? null : new File(configPath, "standin_session");
    }

    private static long readSession() {
        File file = sessionFile();
        try {
            if (file != null && file.exists()) {
                return Long.parseLong(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    private static void writeSession(long id) {
        File file = sessionFile();
        try {
            if (file != null) {
                Files.write(file.toPath(), Long.toString(id).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
    }
}
