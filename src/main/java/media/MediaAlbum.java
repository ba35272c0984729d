package media;

import java.util.ArrayList;

/**
 * One gallery folder (bucket), or one of the "all" albums, with its items newest first.
 */
public class MediaAlbum {

    public final int bucketId;
    public final String name;
    public final MediaItem cover;
    public final ArrayList<MediaItem> items = new ArrayList<>();
    /** The items that are photos. */
    public final ArrayList<MediaItem> photos = new ArrayList<>();

    public MediaAlbum(int bucketId, String name, MediaItem cover) {
        this.bucketId = bucketId;
        this.name = name;
        this.cover = cover;
    }

    public void addItem(MediaItem item) {
        items.add(item);
        if (!item.isVideo) {
            photos.add(item);
        }
    }
}
