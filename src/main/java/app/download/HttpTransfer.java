package app.download;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One file moved over HTTP: a GET saved to a file, or a file sent as a POST body. Runs on the
 * thread that calls run() and reports through its callback on that thread.
 */
final class HttpTransfer implements Runnable {

    /** Failure reasons as the file listeners read them. */
    static final int FAILED = 0;
    static final int CANCELLED = 1;
    static final int NOT_FOUND = 2;

    interface Callback {
        void onProgress(float progress);

        /** For an upload, response holds the server's answer; for a download it is null. */
        void onDone(File file, String response);

        void onFailed(int reason);
    }

    private static final int BUFFER_SIZE = 32 * 1024;

    final String url;
    final File file;
    private final boolean upload;
    private final Callback callback;
    private volatile boolean cancelled;

    HttpTransfer(String url, File file, boolean upload, Callback callback) {
        this.url = url;
        this.file = file;
        this.upload = upload;
        this.callback = callback;
    }

    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        if (cancelled) {
            callback.onFailed(CANCELLED);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (upload) {
                runUpload(connection);
            } else {
                runDownload(connection);
            }
        } catch (IOException | RuntimeException e) {
            callback.onFailed(cancelled ? CANCELLED : FAILED);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void runDownload(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE) {
            callback.onFailed(NOT_FOUND);
            return;
        }
        if (code / 100 != 2) {
            callback.onFailed(FAILED);
            return;
        }
        long total = connection.getContentLengthLong();
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        // Written beside the target and renamed when complete, so a partial file never shows as
        // downloaded.
        File part = new File(file.getPath() + ".part");
        long done = 0;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (cancelled) {
                    break;
                }
                out.write(buffer, 0, read);
                done += read;
                if (total > 0) {
                    callback.onProgress(Math.min(1.0F, done / (float) total));
                }
            }
        }
        if (cancelled || (total > 0 && done < total)) {
            part.delete();
            callback.onFailed(cancelled ? CANCELLED : FAILED);
            return;
        }
        if (file.exists()) {
            file.delete();
        }
        if (!part.renameTo(file)) {
            part.delete();
            callback.onFailed(FAILED);
            return;
        }
        callback.onDone(file, null);
    }

    private void runUpload(HttpURLConnection connection) throws IOException {
        if (!file.isFile()) {
            callback.onFailed(NOT_FOUND);
            return;
        }
        long total = file.length();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestProperty("X-File-Name", file.getName());
        connection.setFixedLengthStreamingMode(total);
        long done = 0;
        try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (cancelled) {
                    callback.onFailed(CANCELLED);
                    return;
                }
                out.write(buffer, 0, read);
                done += read;
                if (total > 0) {
                    callback.onProgress(Math.min(1.0F, done / (float) total));
                }
            }
        }
        if (connection.getResponseCode() / 100 != 2) {
            callback.onFailed(FAILED);
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
        }
        if (cancelled) {
            callback.onFailed(CANCELLED);
            return;
        }
        callback.onDone(file, new String(body.toByteArray(), StandardCharsets.UTF_8));
    }
}
