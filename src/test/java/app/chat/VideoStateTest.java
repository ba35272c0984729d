package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.media.VideoEditInfo;

public class VideoStateTest {

    @Test
    public void untouchedVideoHasNoEditsUnlessAsked() {
        VideoState state = new VideoState();
        assertNull(state.createEditInfo("/sdcard/clip.mp4", false));
        VideoEditInfo info = state.createEditInfo("/sdcard/clip.mp4", true);
        assertNotNull(info);
        assertEquals(0.0F, info.startFraction, 0.0F);
        assertEquals(1.0F, info.endFraction, 0.0F);
    }

    @Test
    public void trimTurnAndSoundAreCarriedOver() {
        VideoState state = new VideoState();
        state.startFraction = 0.25F;
        state.endFraction = 0.5F;
        state.rotation = -90;
        state.muted = true;
        VideoEditInfo info = state.createEditInfo("/sdcard/clip.mp4", false);
        assertEquals(0.25F, info.startFraction, 0.0F);
        assertEquals(0.5F, info.endFraction, 0.0F);
        assertEquals(270, info.rotation);
        assertTrue(info.muted);
    }

    @Test
    public void fullTurnCountsAsUntouched() {
        VideoState state = new VideoState();
        state.rotation = 360;
        assertNull(state.createEditInfo("/sdcard/clip.mp4", false));
    }

    @Test
    public void noPathNoEdits() {
        VideoState state = new VideoState();
        state.muted = true;
        assertNull(state.createEditInfo(null, true));
    }
}
