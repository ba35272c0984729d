package media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MediaAlbumTest {

    @Test
    public void addItemKeepsAllItemsAndCountsPhotosApart() {
        MediaItem photo = new MediaItem(7, 1, 100L, "/a.jpg", 90, false);
        MediaItem video = new MediaItem(7, 2, 200L, "/b.mp4", 12, true);
        MediaAlbum album = new MediaAlbum(7, "Camera", video);
        album.addItem(video);
        album.addItem(photo);

        assertEquals(2, album.items.size());
        assertEquals(1, album.photos.size());
        assertSame(photo, album.photos.get(0));
        assertEquals(12, video.duration);
        assertEquals(90, photo.orientation);
    }

    @Test
    public void sendPathPrefersTheEditedCopy() {
        MediaItem item = new MediaItem(0, 0, 0, "/orig.jpg", 0, false);
        assertEquals("/orig.jpg", item.getSendPath());
        item.editedPath = "/crop.jpg";
        assertEquals("/crop.jpg", item.getSendPath());
        item.remoteUrl = "http://host/x.jpg";
        assertEquals("http://host/x.jpg", item.getUrl());
    }
}
