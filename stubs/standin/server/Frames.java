package standin.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the native transport's framing, shared by com.cyvevo.ondjoss.N and the stand-in
 * server. A frame is: int length of the rest, int token, int kind, long server time in ms, then the
 * payload. All little-endian.
 */
public final class Frames {

    /** Client to server: serialized request. Server to client: constructor id + reply body. */
    public static final int REQUEST = 1;
    public static final int REPLY = 2;
    /** Payload: int code, string text (DataStream encoding). */
    public static final int ERROR = 3;
    /** Server to client, token 0: one app.wire2.Message with its constructor id. */
    public static final int PUSH = 4;
    /** Client to server: long session id (0 for none). Server to client: long session id, int 1 if new, 256-byte push key. */
    public static final int HELLO = 5;
    /** Client to server: the request under token is no longer wanted. */
    public static final int CANCEL = 6;

    public final int token;
    public final int kind;
    public final long time;
    public final byte[] payload;

    public Frames(int token, int kind, long time, byte[] payload) {
        this.token = token;
        this.kind = kind;
        this.time = time;
        this.payload = payload;
    }

    public static void write(OutputStream out, int token, int kind, long time, byte[] payload) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(20 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(16 + payload.length).putInt(token).putInt(kind).putLong(time).put(payload);
        synchronized (out) {
            out.write(b.array());
            out.flush();
        }
    }

    /** Returns null at the end of the stream. */
    public static Frames read(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        byte[] head = new byte[4];
        try {
            din.readFully(head);
        } catch (java.io.EOFException e) {
            return null;
        }
        int len = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (len < 16 || len > (64 << 20)) {
            throw new IOException("Bad frame length " + len);
        }
        byte[] body = new byte[len];
        din.readFully(body);
        ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        int token = b.getInt();
        int kind = b.getInt();
        long time = b.getLong();
        byte[] payload = new byte[b.remaining()];
        b.get(payload);
        return new Frames(token, kind, time, payload);
    }
}
