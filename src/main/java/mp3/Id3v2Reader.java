package mp3;

import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import media.metadata.MediaInfo;

/**
 * Reads an ID3v2 tag (versions 2.2 to 2.4) at the start of a stream: title, artist, album, genre,
 * composer, year, length and the attached picture. Leaves the stream just past the tag.
 */
public class Id3v2Reader extends MediaInfo {

    static final Logger log = Logger.getLogger(Id3v2Reader.class.getName());

    /** True when the stream starts with "ID3"; the stream position is left unchanged. */
    public static boolean isTagPresent(PositionInputStream in) throws IOException {
        in.mark(3);
        try {
            return in.read() == 'I' && in.read() == 'D' && in.read() == '3';
        } finally {
            in.reset();
        }
    }

    public Id3v2Reader(PositionInputStream in, Level logLevel) throws IOException, TagException {
        byte[] header = new byte[10];
        in.readFully(header, 0, 10);
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            throw new TagException("No ID3v2 tag");
        }
        int major = header[3];
        if (major < 2 || major > 4) {
            throw new TagException("Unsupported ID3v2." + major);
        }
        int flags = header[5] & 0xff;
        int size = syncSafe(header, 6);
        byte[] data = new byte[size];
        in.readFully(data, 0, size);
        if ((flags & 0x80) != 0 && major < 4) {
            data = unsynchronise(data, 0, data.length);
        }
        int pos = 0;
        if ((flags & 0x40) != 0 && major > 2) {
            // extended header: v2.3 gives its size without the size field, v2.4 with it
            pos = major == 3 ? readInt(data, 0) + 4 : syncSafe(data, 0);
        }
        int idLength = major == 2 ? 3 : 4;
        int headerLength = major == 2 ? 6 : 10;
        while (pos + headerLength <= data.length && data[pos] != 0) {
            String id = new String(data, pos, idLength, StandardCharsets.ISO_8859_1);
            int frameSize;
            if (major == 2) {
                frameSize = ((data[pos + 3] & 0xff) << 16) | ((data[pos + 4] & 0xff) << 8) | (data[pos + 5] & 0xff);
            } else if (major == 3) {
                frameSize = readInt(data, pos + 4);
            } else {
                frameSize = syncSafe(data, pos + 4);
            }
            int start = pos + headerLength;
            if (frameSize < 0 || start + frameSize > data.length) {
                if (log.isLoggable(logLevel)) {
                    log.log(logLevel, "Truncated ID3v2 frame " + id);
                }
                break;
            }
            byte[] frame = data;
            int offset = start;
            int length = frameSize;
            if (major == 4 && (data[pos + 9] & 0x02) != 0) {
                frame = unsynchronise(data, start, frameSize);
                offset = 0;
                length = frame.length;
            }
            readFrame(id, frame, offset, length);
            pos = start + frameSize;
        }
        fileName = "ID3";
    }

    private void readFrame(String id, byte[] data, int offset, int length) {
        if (length <= 0) {
            return;
        }
        switch (id) {
            case "TIT2":
            case "TT2":
                title = text(data, offset, length);
                break;
            case "TPE1":
            case "TP1":
                artist = text(data, offset, length);
                break;
            case "TALB":
            case "TAL":
                album = text(data, offset, length);
                break;
            case "TCON":
            case "TCO":
                genre = text(data, offset, length);
                break;
            case "TCOM":
            case "TCM":
                composer = text(data, offset, length);
                break;
            case "TEXT":
            case "TXT":
                author = text(data, offset, length);
                break;
            case "TYER":
            case "TYE":
            case "TDRC":
                date = text(data, offset, length);
                break;
            case "TLEN":
            case "TLE":
                try {
                    duration = Long.parseLong(text(data, offset, length).trim());
                } catch (NumberFormatException ignore) {
                    // not a number of milliseconds
                }
                break;
            case "APIC":
            case "PIC":
                readPicture(id.length() == 3, data, offset, length);
                break;
        }
    }

    private void readPicture(boolean v22, byte[] data, int offset, int length) {
        int end = offset + length;
        int encoding = data[offset];
        int pos = offset + 1;
        // the image format: three letters in v2.2, a zero-ended mime type later
        pos = v22 ? pos + 3 : skipString(data, pos, end, 0);
        pos++; // picture type
        pos = skipString(data, pos, end, encoding);
        if (pos < end && thumbnail == null) {
            thumbnail = BitmapFactory.decodeByteArray(data, pos, end - pos);
            previewFrame = thumbnail;
        }
    }

    private static int skipString(byte[] data, int pos, int end, int encoding) {
        boolean wide = encoding == 1 || encoding == 2;
        while (pos < end) {
            if (wide) {
                if (pos + 1 < end && data[pos] == 0 && data[pos + 1] == 0) {
                    return pos + 2;
                }
                pos += 2;
            } else {
                if (data[pos] == 0) {
                    return pos + 1;
                }
                pos++;
            }
        }
        return end;
    }

    /** A text frame: one encoding byte, then the text; only its first value is kept. */
    static String text(byte[] data, int offset, int length) {
        int encoding = data[offset];
        Charset charset;
        switch (encoding) {
            case 1:
                charset = StandardCharsets.UTF_16;
                break;
            case 2:
                charset = StandardCharsets.UTF_16BE;
                break;
            case 3:
                charset = StandardCharsets.UTF_8;
                break;
            default:
                charset = StandardCharsets.ISO_8859_1;
                break;
        }
        int start = offset + 1;
        int end = skipString(data, start, offset + length, encoding);
        boolean wide = encoding == 1 || encoding == 2;
        if (end <= offset + length && end > start && (wide ? end - 2 >= start && data[end - 2] == 0 && data[end - 1] == 0 : data[end - 1] == 0)) {
            end -= wide ? 2 : 1;
        }
        return new String(data, start, end - start, charset);
    }

    static int syncSafe(byte[] b, int offset) {
        return ((b[offset] & 0x7f) << 21) | ((b[offset + 1] & 0x7f) << 14) | ((b[offset + 2] & 0x7f) << 7) | (b[offset + 3] & 0x7f);
    }

    static int readInt(byte[] b, int offset) {
        return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16) | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
    }

    /** Drops the 0x00 that follows each 0xff. */
    static byte[] unsynchronise(byte[] data, int offset, int length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(length);
        for (int i = offset; i < offset + length; i++) {
            out.write(data[i]);
            if ((data[i] & 0xff) == 0xff && i + 1 < offset + length && data[i + 1] == 0) {
                i++;
            }
        }
        return out.toByteArray();
    }
}
