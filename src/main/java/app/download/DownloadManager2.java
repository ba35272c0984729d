package app.download;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.message.MessageItem;
import app.session.ChatManager;
import app.util.MediaFiles;
import net.tl.TlObject;
import protocol.Message;
import transfer.UploadResult;

/**
 * Moves media files between the media server and this device: downloads of message media,
 * stickers and stories by their URL into the app's media folders, and uploads of pictures.
 * Downloads are keyed by their URL, uploads by the local path. Events reach the one listener on
 * the transfer threads.
 */
public class DownloadManager2 {

    public interface FileTransferListener {
        void fileDidFailDownload(String filePath, int reason);

        void fileDidUploaded(String saveName, UploadResult response);

        void fileDownloadProgressChanged(String filePath, float progress);

        void fileDidFailUpload(String filePath);

        void fileUploadProgressChanged(String path, float progress);

        void fileDidDownloaded(String filePath, File savedFile);
    }

    private static volatile DownloadManager2 instance;

    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final ConcurrentHashMap<String, HttpTransfer> downloads = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, HttpTransfer> uploads = new ConcurrentHashMap<>();
    /** Files this manager saved, by URL. */
    private final ConcurrentHashMap<String, File> files = new ConcurrentHashMap<>();
    private volatile FileTransferListener listener;

    public static DownloadManager2 getInstance() {
        DownloadManager2 manager = instance;
        if (manager == null) {
            synchronized (DownloadManager2.class) {
                manager = instance;
                if (manager == null) {
                    instance = manager = new DownloadManager2();
                }
            }
        }
        return manager;
    }

    public void setListener(FileTransferListener listener) {
        this.listener = listener;
    }

    /** Downloads a message's media to the file the message shows it from. */
    public void download(Message message) {
        if (message == null || message.media == null) {
            return;
        }
        download(MessageItem.getMediaUrl(message.media), MediaFiles.getFileForMessage(message));
    }

    /** Downloads a sticker or other media without a message, in app storage when internal. */
    public void startDownload(TlObject media, boolean internal) {
        if (media == null) {
            return;
        }
        download(MessageItem.getMediaUrl(media), MediaFiles.getFileFor(media, internal, true));
    }

    /**
     * Starts saving url to target unless a download of url runs already.
     */
    void download(String url, File target) {
        if (url == null || url.isEmpty() || target == null) {
            return;
        }
        final HttpTransfer[] self = new HttpTransfer[1];
        HttpTransfer transfer = new HttpTransfer(url, target, false, new HttpTransfer.Callback() {
            @Override
            public void onProgress(float progress) {
                FileTransferListener l = listener;
                if (l != null) {
                    l.fileDownloadProgressChanged(url, progress);
                }
            }

            @Override
            public void onDone(File file, String response) {
                downloads.remove(url);
                files.put(url, file);
                FileTransferListener l = listener;
                if (l != null) {
                    l.fileDidDownloaded(url, file);
                }
            }

            @Override
            public void onFailed(int reason) {
                downloads.remove(url, self[0]);
                FileTransferListener l = listener;
                if (l != null) {
                    l.fileDidFailDownload(url, reason);
                }
            }
        });
        self[0] = transfer;
        if (downloads.putIfAbsent(url, transfer) == null) {
            executor.execute(transfer);
        }
    }

    public boolean isDownloading(String url) {
        return url != null && downloads.containsKey(url);
    }

    /** Whether a finished download of url is still on disk. */
    public boolean hasFile(String url) {
        File file = url == null ? null : files.get(url);
        return file != null && file.exists();
    }

    public void cancel(Message message) {
        if (message != null) {
            cancel(message.media);
        }
    }

    public void cancel(TlObject media) {
        if (media != null) {
            cancel(MessageItem.getMediaUrl(media));
        }
    }

    /** Stops the download of this URL or the upload of this path. */
    public void cancel(String key) {
        if (key == null) {
            return;
        }
        HttpTransfer transfer = downloads.remove(key);
        if (transfer != null) {
            transfer.cancel();
        }
        transfer = uploads.remove(key);
        if (transfer != null) {
            transfer.cancel();
        }
    }

    /** Stops any download of the media and deletes the file saved for it. */
    public void remove(TlObject media) {
        if (media == null) {
            return;
        }
        String url = MessageItem.getMediaUrl(media);
        cancel(url);
        File file = url == null ? null : files.remove(url);
        if (file != null) {
            file.delete();
        }
    }

    /**
     * Sends the file at path to the media server. The answer arrives as fileDidUploaded with
     * the stored file's name, or fileDidFailUpload.
     */
    public void upload(String path) {
        if (path == null) {
            return;
        }
        upload(path, ChatManager.getInstance().baseUrl + "/upload");
    }

    void upload(String path, String url) {
        HttpTransfer transfer = new HttpTransfer(url, new File(path), true, new HttpTransfer.Callback() {
            @Override
            public void onProgress(float progress) {
                FileTransferListener l = listener;
                if (l != null) {
                    l.fileUploadProgressChanged(path, progress);
                }
            }

            @Override
            public void onDone(File file, String response) {
                uploads.remove(path);
                FileTransferListener l = listener;
                UploadResult result;
                try {
                    result = UploadResult.fromJson(new JSONObject(response));
                } catch (JSONException e) {
                    if (l != null) {
                        l.fileDidFailUpload(path);
                    }
                    return;
                }
                if (l != null) {
                    l.fileDidUploaded(path, result);
                }
            }

            @Override
            public void onFailed(int reason) {
                uploads.remove(path);
                FileTransferListener l = listener;
                if (l != null && reason != HttpTransfer.CANCELLED) {
                    l.fileDidFailUpload(path);
                }
            }
        });
        if (uploads.putIfAbsent(path, transfer) == null) {
            executor.execute(transfer);
        }
    }
}
