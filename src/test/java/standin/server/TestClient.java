package standin.server;

import static org.junit.Assert.assertTrue;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.chat.message.User;
import app.wire.QuadTextValue;
import app.wire2.Message;
import app.wire2.Update;
import auth.requests.AuthResult;
import auth.requests.RegistrationRequest;
import auth.requests.ResendCodeRequest;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.BufferStream;

/** One app connection to the stand-in server, speaking its frames with the project's schema classes. */
public class TestClient implements Closeable {

    /** An error answer: code and text. */
    public static class RpcFailure extends RuntimeException {
        RpcFailure(String text) {
            super(text);
        }
    }

    private final Socket socket;
    private final Map<Integer, BlockingQueue<Frames>> answers = new ConcurrentHashMap<>();
    private final BlockingQueue<Message> pushes = new LinkedBlockingQueue<>();
    private int nextToken = 1;
    public User user;

    TestClient(StandInServer server) throws IOException {
        socket = new Socket("127.0.0.1", server.getPort());
        Frames.write(socket.getOutputStream(), 0, Frames.HELLO, 0, new byte[12]);
        Frames.read(socket.getInputStream());
        Thread reader = new Thread(this::readLoop, "test-client");
        reader.setDaemon(true);
        reader.start();
    }

    /** Signs in with the code the server sent and registers under the name. */
    public static TestClient signedIn(StandInServer server, String phone, String name) throws IOException {
        TestClient client = new TestClient(server);
        ResendCodeRequest codeRequest = new ResendCodeRequest();
        codeRequest.phone = phone;
        AuthResult sent = client.call(codeRequest);
        QuadTextValue signIn = new QuadTextValue();
        signIn.first = phone;
        signIn.third = sent.codeHash;
        signIn.fourth = server.lastCode(phone);
        client.call(signIn);
        RegistrationRequest register = new RegistrationRequest();
        register.phone = name;
        register.firstName = "CM";
        register.lastName = phone;
        client.user = client.call(register);
        client.pushes.clear();
        return client;
    }

    private void readLoop() {
        try {
            Frames frame;
            while ((frame = Frames.read(socket.getInputStream())) != null) {
                if (frame.kind == Frames.PUSH) {
                    BufferStream in = new BufferStream(frame.payload);
                    pushes.add(Message.create(in, in.readInt(true), true));
                } else {
                    answers.computeIfAbsent(frame.token, k -> new LinkedBlockingQueue<>()).add(frame);
                }
            }
        } catch (IOException e) {
            // Closed.
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends RpcObject> T call(RpcRequest<T> request) {
        int token;
        synchronized (this) {
            token = nextToken++;
        }
        RpcObject object = (RpcObject) request;
        BufferStream out = new BufferStream(object.toBytes());
        object.writeTo(out);
        try {
            Frames.write(socket.getOutputStream(), token, Frames.REQUEST, 0, out.toByteArray());
            Frames frame = answers.computeIfAbsent(token, k -> new LinkedBlockingQueue<>()).poll(10, TimeUnit.SECONDS);
            assertTrue("no answer", frame != null);
            BufferStream in = new BufferStream(frame.payload);
            if (frame.kind == Frames.ERROR) {
                in.readInt(true);
                throw new RpcFailure(in.readString(true));
            }
            return (T) request.parseResponse(in, in.readInt(true), true);
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The error text the request is answered with, or null when it succeeds. */
    public String error(RpcRequest<?> request) {
        try {
            call(request);
            return null;
        } catch (RpcFailure e) {
            return e.getMessage();
        }
    }

    /** Waits for the next pushed update of this type (earlier ones of other types are dropped). */
    public <U extends Update> U nextUpdate(Class<U> type) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Message message = pushes.poll(100, TimeUnit.MILLISECONDS);
            if (message == null) {
                continue;
            }
            for (Update update : message.children) {
                if (type.isInstance(update)) {
                    return type.cast(update);
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " pushed");
    }

    /** Waits for the next pushed message. */
    Message nextPush() throws InterruptedException {
        Message message = pushes.poll(10, TimeUnit.SECONDS);
        assertTrue("nothing pushed", message != null);
        return message;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
