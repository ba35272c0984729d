package sessionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chat.message.User;
import app.session.ChatManager;
import app.wire.QuadTextValue;
import auth.requests.AuthResult;
import auth.requests.RegistrationRequest;
import auth.requests.ResendCodeRequest;
import rpc.RpcError;
import rpc.RpcObject;
import rpc.RpcRequest;
import standin.server.Frames;
import standin.server.AppOnServer;
import standin.server.StandInServer;
import transport.BufferStream;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    private static StandInServer server;

    @Before
    public void connect() throws Exception {
        // One server for the process: the app's transport keeps its one connection across test classes.
        AppOnServer.connect();
        server = AppOnServer.server;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    private static <T extends RpcObject> Object[] call(RpcRequest<T> request) {
        AtomicReference<Object[]> result = new AtomicReference<>();
        NetworkManager.getInstance().sendRequest(request, (response, error) -> result.set(new Object[]{response, error}));
        waitFor(() -> result.get() != null);
        return result.get();
    }

    private static AuthResult sendCode(String phone) {
        ResendCodeRequest request = new ResendCodeRequest();
        request.phone = phone;
        return (AuthResult) call(request)[0];
    }

    private static Object[] signIn(String phone, String hash, String code) {
        QuadTextValue request = new QuadTextValue();
        request.first = phone;
        request.second = "CM";
        request.third = hash;
        request.fourth = code;
        return call(request);
    }

    @Test
    public void signInRequestIsAnsweredByTheServer() {
        AuthResult sent = sendCode("+237 650 000 001");
        assertEquals("+237650000001", sent.e164);
        String code = server.lastCode("237650000001");

        Object[] answer = signIn("+237 650 000 001", sent.codeHash, code);

        assertNull(answer[1]);
        User user = (User) answer[0];
        assertEquals("+237650000001", user.e164Phone);
        assertEquals(user.id, server.findUser("237650000001").id);
    }

    @Test
    public void wrongOrExpiredCodeGivesRpcError() {
        AuthResult sent = sendCode("+237650000002");

        RpcError bad = (RpcError) signIn("+237650000002", sent.codeHash, "x")[1];
        assertEquals("BAD_CODE", bad.errorMessage);

        server.expireCode("237650000002");
        RpcError expired = (RpcError) signIn("+237650000002", sent.codeHash, server.lastCode("237650000002"))[1];
        assertEquals("CODE_EXPIRED", expired.errorMessage);
    }

    @Test
    public void registrationElsewhereIsPushedToThisClient() throws Exception {
        AuthResult mine = sendCode("+237650000003");
        signIn("+237650000003", mine.codeHash, server.lastCode("237650000003"));

        // A second client signs in and registers over its own connection.
        try (Socket other = new Socket("127.0.0.1", server.getPort())) {
            Frames.write(other.getOutputStream(), 0, Frames.HELLO, 0, new byte[12]);
            Frames.read(other.getInputStream());
            ResendCodeRequest codeRequest = new ResendCodeRequest();
            codeRequest.phone = "+237650000004";
            AuthResult sent = (AuthResult) rawCall(other, 1, codeRequest);
            QuadTextValue signIn = new QuadTextValue();
            signIn.first = "+237650000004";
            signIn.third = sent.codeHash;
            signIn.fourth = server.lastCode("237650000004");
            rawCall(other, 2, signIn);
            RegistrationRequest register = new RegistrationRequest();
            register.phone = "Bea Two";
            register.firstName = "CM";
            register.lastName = "+237650000004";
            rawCall(other, 3, register);
        }

        int otherId = server.findUser("237650000004").id;
        waitFor(() -> ChatManager.getInstance().getUser(otherId) != null);
        assertEquals("Bea Two", ChatManager.getInstance().getUser(otherId).pseudo);
    }

    /** Sends one request on a raw connection and parses its reply. */
    private static RpcObject rawCall(Socket socket, int token, RpcRequest<?> request) throws Exception {
        BufferStream out = new BufferStream(request.toBytes());
        request.writeTo(out);
        Frames.write(socket.getOutputStream(), token, Frames.REQUEST, 0, out.toByteArray());
        Frames frame;
        do {
            frame = Frames.read(socket.getInputStream());
        } while (frame.token != token);
        if (frame.kind != Frames.REPLY) {
            fail("error answer");
        }
        BufferStream in = new BufferStream(ByteBuffer.wrap(frame.payload).order(ByteOrder.LITTLE_ENDIAN));
        return request.parseResponse(in, in.readInt(true), true);
    }
}
