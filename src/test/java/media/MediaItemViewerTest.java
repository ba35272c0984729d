package media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.chat.Suggestion;

/** A picked file as the media viewer reads it. */
public class MediaItemViewerTest {

    @Test
    public void photoIsReadAsPhoto() {
        Suggestion item = new MediaItem(1, 2, 1000L, "/sdcard/DCIM/a.jpg", 90, false);
        assertTrue(item.isPhoto());
        assertFalse(item.isVideo());
        assertFalse(item.isGif());
        assertEquals("/sdcard/DCIM/a.jpg", item.getPath());
        assertEquals(0, item.getDuration());
    }

    @Test
    public void videoKeepsItsDuration() {
        Suggestion item = new MediaItem(1, 3, 1000L, "/sdcard/DCIM/b.mp4", 42, true);
        assertTrue(item.isVideo());
        assertFalse(item.isPhoto());
        assertEquals(42, item.getDuration());
    }

    @Test
    public void gifIsNotAPlainPhoto() {
        MediaItem item = new MediaItem(1, 4, 1000L, "/sdcard/DCIM/c.gif", 0, false);
        item.mime = "image/gif";
        assertTrue(item.isGif());
        assertFalse(item.isPhoto());
    }

    @Test
    public void aspectRatioNeedsBothSides() {
        MediaItem item = new MediaItem(1, 5, 1000L, "/sdcard/DCIM/d.jpg", 0, false);
        assertEquals(0.0, item.getAspectRatio(), 0.0);
        item.width = 1600;
        item.height = 800;
        assertEquals(2.0, item.getAspectRatio(), 0.0);
    }

    @Test
    public void labelFollowsTheEditedCopy() {
        MediaItem item = new MediaItem(1, 6, 1000L, "/sdcard/DCIM/e.jpg", 0, false);
        item.editedPath = "/data/edited/e.jpg";
        assertEquals("/data/edited/e.jpg", item.getLabel());
        assertEquals("/sdcard/DCIM/e.jpg", item.getPath());
    }
}
