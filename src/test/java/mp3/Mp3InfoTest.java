package mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Mp3InfoTest {

    /** MPEG-1 layer III, 128 kbit/s, 44.1 kHz, stereo: 417-byte frames of 1152 samples. */
    private static final int FRAME_SIZE = 417;

    private static byte[] frame() {
        byte[] frame = new byte[FRAME_SIZE];
        frame[0] = (byte) 0xff;
        frame[1] = (byte) 0xfb;
        frame[2] = (byte) 0x90;
        return frame;
    }

    private static void textFrame(ByteArrayOutputStream out, String id, String text) {
        byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
        int size = value.length + 1;
        out.write(id.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
        out.write(size >> 24);
        out.write(size >> 16);
        out.write(size >> 8);
        out.write(size);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(value, 0, value.length);
    }

    private static byte[] id3v2(String title, String artist) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        textFrame(frames, "TIT2", title);
        textFrame(frames, "TPE1", artist);
        int size = frames.size();
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.write(new byte[]{'I', 'D', '3', 3, 0, 0}, 0, 6);
        tag.write((size >> 21) & 0x7f);
        tag.write((size >> 14) & 0x7f);
        tag.write((size >> 7) & 0x7f);
        tag.write(size & 0x7f);
        tag.write(frames.toByteArray(), 0, size);
        return tag.toByteArray();
    }

    private static byte[] id3v1(String album) {
        byte[] tag = new byte[128];
        tag[0] = 'T';
        tag[1] = 'A';
        tag[2] = 'G';
        byte[] value = album.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(value, 0, tag, 63, value.length);
        tag[127] = 8;
        return tag;
    }

    private static Mp3Info parse(byte[] file) throws Exception {
        return new Mp3Info(new ByteArrayInputStream(file), file.length);
    }

    @Test
    public void constantBitrateDurationComesFromTheFrames() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 100; i++) {
            out.write(frame(), 0, FRAME_SIZE);
        }
        Mp3Info info = parse(out.toByteArray());
        // 100 frames of 1152 samples at 44.1 kHz last 2612 ms
        assertTrue(info.getDuration() + " ms", Math.abs(info.getDuration() - 2612) < 30);
        assertNull(info.getTitle());
    }

    @Test
    public void tagsAtBothEndsFillTitleArtistAndAlbum() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = id3v2("Song", "Band");
        out.write(head, 0, head.length);
        for (int i = 0; i < 20; i++) {
            out.write(frame(), 0, FRAME_SIZE);
        }
        byte[] tail = id3v1("Record");
        out.write(tail, 0, tail.length);
        Mp3Info info = parse(out.toByteArray());
        assertEquals("Song", info.getTitle());
        assertEquals("Band", info.getArtist());
        assertEquals("Record", info.getAlbum());
        assertEquals("Jazz", info.getGenre());
        assertTrue(info.getDuration() + " ms", Math.abs(info.getDuration() - 522) < 30);
    }

    @Test
    public void xingFrameCountGivesTheDurationOfVariableBitrateFiles() throws Exception {
        byte[] first = frame();
        // Xing header after the 32 bytes of stereo side info: flags 1 (frame count), 1000 frames
        System.arraycopy("Xing".getBytes(StandardCharsets.ISO_8859_1), 0, first, 36, 4);
        first[43] = 1;
        first[46] = 0x03;
        first[47] = (byte) 0xe8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(first, 0, FRAME_SIZE);
        for (int i = 0; i < 5; i++) {
            out.write(frame(), 0, FRAME_SIZE);
        }
        Mp3Info info = parse(out.toByteArray());
        // 1000 frames of 26.12 ms
        assertTrue(info.getDuration() + " ms", Math.abs(info.getDuration() - 26122) < 150);
    }

    @Test(expected = Mp3FormatException.class)
    public void badBitrateIsNoFrameHeader() throws Exception {
        new Mp3Frame.FrameHeader(0xfb, 0xf0, 0);
    }

    @Test
    public void headerGivesFrameSizeAndLength() throws Exception {
        Mp3Frame.FrameHeader header = new Mp3Frame.FrameHeader(0xfb, 0x90, 0);
        assertEquals(128000, header.getBitrate());
        assertEquals(44100, header.getSampleRate());
        assertEquals(FRAME_SIZE, header.getFrameSize());
        // padding bit adds one byte
        assertEquals(FRAME_SIZE + 1, new Mp3Frame.FrameHeader(0xfb, 0x92, 0).getFrameSize());
        // MPEG-2 layer III, 64 kbit/s, 22.05 kHz: 576 samples per frame
        Mp3Frame.FrameHeader mpeg2 = new Mp3Frame.FrameHeader(0xf3, 0x80, 0);
        assertEquals(22050, mpeg2.getSampleRate());
        assertEquals(72 * 64000 / 22050, mpeg2.getFrameSize());
        assertTrue(!mpeg2.isCompatible(header));
    }
}
