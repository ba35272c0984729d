package standin.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The stand-in server's HTTP side, the media host the program reaches under its base_url: a POST to
 * /upload stores the body and answers where it is kept (UploadResult's JSON); a GET of
 * /media/<id>[/<name>] serves an uploaded file, the file of a sent message by its file id, or the picture of a
 * shelf sticker (/media/<set id>/<name>, StickerShelf). An upload's
 * id is also its "dc": the program addresses a picture by (dc, name), and every cropped picture has one name.
 * Plain HTTP on 127.0.0.1; routeHere() has this JVM's https requests for the base_url's host go to it.
 */
final class MediaHost {

    private final StandInServer server;
    final HttpServer http;
    private final Map<Long, byte[]> uploads = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);
    /** The program's web address (Remote Config base_url): the links handed out are under it. */
    volatile String baseUrl = "https://chatapp.example";

    MediaHost(StandInServer server) throws IOException {
        this.server = server;
        http = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/upload", this::upload);
        http.createContext("/media/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "standin-media");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
    }

    int getPort() {
        return http.getAddress().getPort();
    }

    /** Address of a file kept under this id (a sent message's file id, or an upload's). */
    String url(long id) {
        return baseUrl + "/media/" + id;
    }

    private void upload(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        long id = nextId.getAndIncrement();
        uploads.put(id, body);
        String name = exchange.getRequestHeaders().getFirst("X-File-Name");
        name = name == null || name.isEmpty() ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        JSONObject answer = new JSONObject();
        try {
            answer.put("name", name).put("dc", id).put("imageId", id).put("url", url(id) + "/" + name).put("digest", md5(body));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server.log("uploaded " + id + " (" + body.length + " bytes) as " + name);
        reply(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serve(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        byte[] body = null;
        try {
            long id = Long.parseLong(path[2]);
            body = uploads.containsKey(id) ? uploads.get(id) : server.uploadedFile(id);
            if (body == null && path.length > 3) {
                body = server.stickers.image(id, path[3]);
            }
        } catch (RuntimeException e) {
            // Not a file id: not found.
        }
        server.log("media " + exchange.getRequestURI() + (body == null ? " not found" : " served"));
        if (body == null) {
            reply(exchange, 404, "text/plain", new byte[0]);
        } else {
            reply(exchange, 200, "application/octet-stream", body);
        }
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * This JVM's https requests for the base_url's host go to this host on loopback, as plain HTTP;
     * every other address keeps the JVM's own handler. Once per process (the JVM takes one factory).
     */
    void routeHere() throws IOException {
        String host = URI.create(baseUrl).getHost();
        int port = getPort();
        URL own = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return host.equalsIgnoreCase(u.getHost()) ? new URL("http", "127.0.0.1", port, u.getFile()).openConnection()
                        : new URL(own, u.toString()).openConnection();
            }
        });
    }
}
