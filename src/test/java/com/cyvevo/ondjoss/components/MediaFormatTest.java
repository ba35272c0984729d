package com.cyvevo.ondjoss.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaFormatTest {

    @Test
    public void videoHostsGiveTheirEmbedPlayer() {
        assertEquals("https://www.youtube.com/embed/abc123", MediaFormat.isSupportedUrl("https://www.youtube.com/watch?v=abc123"));
        assertEquals("https://www.youtube.com/embed/xyz", MediaFormat.isSupportedUrl("https://youtu.be/xyz"));
        assertEquals("https://player.vimeo.com/video/42", MediaFormat.isSupportedUrl("https://vimeo.com/42"));
    }

    @Test
    public void otherPagesOpenOutside() {
        assertNull(MediaFormat.isSupportedUrl("https://example.org/page"));
        assertNull(MediaFormat.isSupportedUrl("https://www.youtube.com/feed"));
        assertNull(MediaFormat.isSupportedUrl(null));
        assertFalse(MediaFormat.isVideoUrl("not a url"));
    }
}
