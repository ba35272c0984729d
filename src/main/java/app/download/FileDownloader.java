package app.download;

/**
 * The message views' name for the file transfer manager.
 */
public final class FileDownloader {

    private FileDownloader() {
    }

    public static DownloadManager2 getInstance() {
        return DownloadManager2.getInstance();
    }
}
