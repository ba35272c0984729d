package media;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;

import app.chat.Suggestion;
import app.media.VideoEditInfo;

/**
 * One photo or video picked from the gallery, a share intent or the camera, with what the viewer
 * and the composer add to it before it is sent (caption, edits, thumbnail).
 */
public class MediaItem implements Suggestion {

    public int bucketId;
    public int id;
    public long dateTaken;
    public String path;
    public boolean isVideo;
    /** Whole seconds; videos only. */
    public int duration;
    /** Degrees; photos only. */
    public int orientation;

    public String name;
    public String mime;
    public long size;
    public String title;
    public CharSequence caption;
    /** A file made for this send only: it is deleted when the send is cancelled. */
    public boolean temporary;
    public String thumbnail;
    public String preview;
    public String remoteUrl;
    public String originalPath;
    public boolean noCopy;

    public boolean edited;
    public String editedPath;
    public String editedThumbPath;
    public int width;
    public int height;
    public VideoEditInfo editInfo;
    public Drawable drawable;
    /** Adapter position while bound in a list, else -1. */
    public int position = -1;

    /**
     * @param extra video duration in seconds for a video, the orientation in degrees for a photo
     */
    public MediaItem(int bucketId, int id, long dateTaken, String path, int extra, boolean isVideo) {
        this.bucketId = bucketId;
        this.id = id;
        this.dateTaken = dateTaken;
        this.path = path;
        this.isVideo = isVideo;
        if (isVideo) {
            this.duration = extra;
        } else {
            this.orientation = extra;
        }
    }

    public int getId() {
        return id;
    }

    @Override
    public String getPath() {
        return path;
    }

    /** The cropped or drawn-on copy once the item was edited, else the original file. */
    public String getSendPath() {
        return editedPath != null ? editedPath : path;
    }

    /** A remote item loads from its URL, a local one from the file it is sent from. */
    public String getUrl() {
        return remoteUrl != null ? remoteUrl : getSendPath();
    }

    public Uri getUri() {
        return remoteUrl != null ? Uri.parse(remoteUrl) : Uri.fromFile(new File(getSendPath()));
    }

    // As an item of the media viewer.

    @Override
    public String getLabel() {
        return getUrl();
    }

    @Override
    public boolean isVisible() {
        return !isVideo && !isGif();
    }

    @Override
    public boolean isActive() {
        return isVideo;
    }

    @Override
    public boolean isPinned() {
        return false;
    }

    @Override
    public long getTimestamp() {
        return dateTaken;
    }

    @Override
    public int getRank() {
        return position;
    }

    @Override
    public boolean isRecent() {
        return "image/gif".equals(mime);
    }

    @Override
    public double getWeight() {
        return width > 0 && height > 0 ? (double) width / height : 0;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public long getSize() {
        return size;
    }
}
