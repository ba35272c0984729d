package waveform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;

import soundfile.AudioSource;

/**
 * The audio trimmer measures its 30 s clip limit in waveform pixels and writes the selected gain
 * frames; these check that the two agree at every zoom level.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TrimSelectionTest {

    private static AudioSource tone(int seconds, int rate) {
        short[] pcm = new short[seconds * rate];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) (Math.sin(i * 2 * Math.PI * 440 / rate) * 8000);
        }
        return AudioSource.fromPcm(pcm, rate, 1);
    }

    @Test
    public void thirtySecondLimitMapsBackToThirtySecondsAtEveryZoom() {
        WaveformView view = new WaveformView(ApplicationProvider.getApplicationContext());
        view.setSoundFile(tone(60, 44100));
        for (int level = 0; level < 5; level++) {
            view.setZoomLevel(level);
            int limit = view.secondsToPixels(30);
            assertEquals(30.0, view.pixelsToSeconds(limit), 0.05);
            assertEquals(30000, view.pixelsToMillisecs(limit), 50);
            assertTrue(limit < view.maxPos());
        }
    }

    @Test
    public void writtenClipHoldsExactlyTheSelectedFrames() throws Exception {
        AudioSource source = tone(60, 8000);
        WaveformView view = new WaveformView(ApplicationProvider.getApplicationContext());
        view.setSoundFile(source);
        int start = view.secondsToFrames(10);
        int end = view.secondsToFrames(40);
        File out = File.createTempFile("clip", ".wav");
        source.writeWavFile(out, start, end - start);
        try (RandomAccessFile f = new RandomAccessFile(out, "r")) {
            f.seek(40);
            int dataSize = Integer.reverseBytes(f.readInt());
            assertEquals((end - start) * AudioSource.SAMPLES_PER_FRAME * 2, dataSize);
            assertEquals(44 + dataSize, f.length());
        }
        // Past the end only what exists is written.
        source.writeWavFile(out, source.getNumGainFrames() - 1, 100);
        assertTrue(out.length() <= 44 + AudioSource.SAMPLES_PER_FRAME * 2);
        out.delete();
    }
}
