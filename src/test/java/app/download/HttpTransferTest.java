package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpTransferTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private final byte[] body = new byte[100_000];
    private final AtomicReference<String> uploaded = new AtomicReference<>();

    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/media/1/a.bin", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/upload", exchange -> {
            uploaded.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = "{\"name\":\"p.jpg\",\"dc\":2}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static class Recorder implements HttpTransfer.Callback {
        float lastProgress;
        File done;
        String response;
        int failed = -1;

        @Override
        public void onProgress(float progress) {
            lastProgress = progress;
        }

        @Override
        public void onDone(File file, String response) {
            done = file;
            this.response = response;
        }

        @Override
        public void onFailed(int reason) {
            failed = reason;
        }
    }

    @Test
    public void downloadSavesTheFileAndReportsProgress() throws Exception {
        File target = new File(tmp.getRoot(), "sub/a.bin");
        Recorder rec = new Recorder();
        new HttpTransfer(url("/media/1/a.bin"), target, false, rec).run();

        assertEquals(target, rec.done);
        assertEquals(1.0F, rec.lastProgress, 0.0F);
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        assertFalse(new File(target.getPath() + ".part").exists());
    }

    @Test
    public void missingFileFailsAsNotFound() {
        File target = new File(tmp.getRoot(), "b.bin");
        Recorder rec = new Recorder();
        new HttpTransfer(url("/media/1/none.bin"), target, false, rec).run();

        assertEquals(HttpTransfer.NOT_FOUND, rec.failed);
        assertFalse(target.exists());
    }

    @Test
    public void cancelledTransferReportsCancelAndWritesNothing() {
        File target = new File(tmp.getRoot(), "c.bin");
        Recorder rec = new Recorder();
        HttpTransfer transfer = new HttpTransfer(url("/media/1/a.bin"), target, false, rec);
        transfer.cancel();
        transfer.run();

        assertEquals(HttpTransfer.CANCELLED, rec.failed);
        assertFalse(target.exists());
    }

    @Test
    public void uploadPostsTheFileAndReturnsTheAnswer() throws Exception {
        File file = tmp.newFile("p.jpg");
        Files.write(file.toPath(), "picture".getBytes(StandardCharsets.UTF_8));
        Recorder rec = new Recorder();
        new HttpTransfer(url("/upload"), file, true, rec).run();

        assertEquals("picture", uploaded.get());
        assertTrue(rec.response.contains("\"dc\":2"));
    }
}
