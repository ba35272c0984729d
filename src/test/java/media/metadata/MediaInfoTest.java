package media.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mp4.Mp4Info;

public class MediaInfoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] box(String type, byte[]... children) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] child : children) {
            body.write(child, 0, child.length);
        }
        int size = body.size() + 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(size >> 24);
        out.write(size >> 16);
        out.write(size >> 8);
        out.write(size);
        out.write(type.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static File write(File file, byte[]... parts) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (byte[] part : parts) {
                out.write(part);
            }
        }
        return file;
    }

    @Test
    public void mp4DurationAndTitleComeFromTheMovieBox() throws Exception {
        byte[] ftyp = box("ftyp", "M4A ".getBytes(StandardCharsets.ISO_8859_1), new byte[4]);
        // mvhd version 0: flags, creation, modification, timescale 1000, duration 5000
        byte[] mvhd = box("mvhd", new byte[12], bytes(0, 0, 0x03, 0xe8), bytes(0, 0, 0x13, 0x88), new byte[80]);
        byte[] title = box("\u00a9nam", box("data", bytes(0, 0, 0, 1), new byte[4], "Clip".getBytes(StandardCharsets.UTF_8)));
        byte[] udta = box("udta", box("meta", new byte[4], box("ilst", title)));
        byte[] mdat = box("mdat", new byte[300]);
        File file = write(folder.newFile("clip.m4a"), ftyp, mdat, box("moov", mvhd, udta));

        MediaInfo info = MediaInfo.fromFile(file);
        assertTrue(info instanceof Mp4Info);
        assertEquals(5000, info.getDuration());
        assertEquals("Clip", info.getTitle());
        assertFalse(info.isVideoPresent());
        assertEquals("audio/mp4", info.getMimeType());
    }

    @Test
    public void unknownFormatGivesNull() throws Exception {
        File file = write(folder.newFile("notes.txt"), "plain text, not media".getBytes(StandardCharsets.UTF_8));
        assertNull(MediaInfo.fromFile(file));
    }
}
