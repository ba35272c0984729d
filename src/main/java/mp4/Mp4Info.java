package mp4;

import android.graphics.BitmapFactory;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import media.metadata.MediaInfo;

/**
 * Reads an MP4/M4A file's boxes: the movie duration (mvhd), video size (tkhd of a video track),
 * and the iTunes-style title, artist, album, genre and cover (moov/udta/meta/ilst).
 */
public class Mp4Info extends MediaInfo {

    /** The movie box is read whole; a larger one is skipped. */
    private static final long MAX_MOOV = 64L * 1024 * 1024;

    public Mp4Info(InputStream in) throws IOException {
        fileName = "MP4";
        byte[] header = new byte[8];
        while (readFully(in, header, 8)) {
            long size = readUInt(header, 0);
            String type = new String(header, 4, 4, StandardCharsets.ISO_8859_1);
            long headerSize = 8;
            if (size == 1) {
                byte[] large = new byte[8];
                if (!readFully(in, large, 8)) {
                    break;
                }
                size = (readUInt(large, 0) << 32) | readUInt(large, 4);
                headerSize = 16;
            } else if (size == 0) {
                if (!"moov".equals(type)) {
                    break;
                }
                size = MAX_MOOV;
            }
            long body = size - headerSize;
            if (body < 0) {
                break;
            }
            if ("moov".equals(type) && body <= MAX_MOOV) {
                byte[] moov = new byte[(int) body];
                int n = readSome(in, moov);
                parseBoxes(moov, 0, n, null);
                break;
            }
            skipFully(in, body);
        }
        mimeType = videoPresent ? "video/mp4" : "audio/mp4";
    }

    private void parseBoxes(byte[] data, int start, int end, String handler) {
        int pos = start;
        while (pos + 8 <= end) {
            int size = (int) readUInt(data, pos);
            String type = new String(data, pos + 4, 4, StandardCharsets.ISO_8859_1);
            if (size < 8 || pos + size > end) {
                break;
            }
            int bodyStart = pos + 8;
            int bodyEnd = pos + size;
            switch (type) {
                case "trak":
                    parseBoxes(data, bodyStart, bodyEnd, handlerOf(data, bodyStart, bodyEnd));
                    break;
                case "mdia":
                case "minf":
                case "udta":
                case "ilst":
                    parseBoxes(data, bodyStart, bodyEnd, handler);
                    break;
                case "meta":
                    // a full box: version and flags come before its children
                    parseBoxes(data, bodyStart + 4, bodyEnd, handler);
                    break;
                case "mvhd":
                    readMovieHeader(data, bodyStart);
                    break;
                case "tkhd":
                    if ("vide".equals(handler)) {
                        readTrackHeader(data, bodyStart, bodyEnd);
                    }
                    break;
                case "\u00a9nam":
                    title = itemText(data, bodyStart, bodyEnd);
                    break;
                case "\u00a9ART":
                    artist = itemText(data, bodyStart, bodyEnd);
                    break;
                case "\u00a9alb":
                    album = itemText(data, bodyStart, bodyEnd);
                    break;
                case "\u00a9gen":
                    genre = itemText(data, bodyStart, bodyEnd);
                    break;
                case "\u00a9wrt":
                    composer = itemText(data, bodyStart, bodyEnd);
                    break;
                case "\u00a9day":
                    date = itemText(data, bodyStart, bodyEnd);
                    break;
                case "covr":
                    int[] value = itemData(data, bodyStart, bodyEnd);
                    if (value != null && thumbnail == null) {
                        thumbnail = BitmapFactory.decodeByteArray(data, value[0], value[1] - value[0]);
                        previewFrame = thumbnail;
                    }
                    break;
            }
            pos = bodyEnd;
        }
    }

    /** The handler type (hdlr in mdia) of a track: "vide", "soun"... */
    private static String handlerOf(byte[] data, int start, int end) {
        int pos = start;
        while (pos + 8 <= end) {
            int size = (int) readUInt(data, pos);
            if (size < 8 || pos + size > end) {
                return null;
            }
            String type = new String(data, pos + 4, 4, StandardCharsets.ISO_8859_1);
            if ("mdia".equals(type)) {
                return handlerOf(data, pos + 8, pos + size);
            }
            if ("hdlr".equals(type) && size >= 20) {
                return new String(data, pos + 16, 4, StandardCharsets.ISO_8859_1);
            }
            pos += size;
        }
        return null;
    }

    private void readMovieHeader(byte[] data, int pos) {
        int version = data[pos] & 0xff;
        long timescale;
        long length;
        if (version == 1) {
            timescale = readUInt(data, pos + 20);
            length = (readUInt(data, pos + 24) << 32) | readUInt(data, pos + 28);
        } else {
            timescale = readUInt(data, pos + 12);
            length = readUInt(data, pos + 16);
        }
        if (timescale > 0) {
            duration = length * 1000L / timescale;
        }
    }

    private void readTrackHeader(byte[] data, int pos, int end) {
        int version = data[pos] & 0xff;
        // width and height (16.16 fixed point) close the box
        int sizeAt = pos + (version == 1 ? 88 : 76);
        if (sizeAt + 8 <= end) {
            videoPresent = true;
            width = (short) (readUInt(data, sizeAt) >> 16);
            height = (short) (readUInt(data, sizeAt + 4) >> 16);
        }
    }

    /** Start and end of the value of an ilst item's data box. */
    private static int[] itemData(byte[] data, int start, int end) {
        if (start + 16 > end || !"data".equals(new String(data, start + 4, 4, StandardCharsets.ISO_8859_1))) {
            return null;
        }
        int size = (int) readUInt(data, start);
        int valueEnd = Math.min(end, start + size);
        // data box: type indicator (4 bytes) and locale (4 bytes) before the value
        return new int[]{start + 16, valueEnd};
    }

    private static String itemText(byte[] data, int start, int end) {
        int[] value = itemData(data, start, end);
        return value == null ? null : new String(data, value[0], value[1] - value[0], StandardCharsets.UTF_8);
    }

    private static long readUInt(byte[] b, int offset) {
        return ((long) (b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16) | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
    }

    private static boolean readFully(InputStream in, byte[] b, int length) throws IOException {
        int read = 0;
        while (read < length) {
            int n = in.read(b, read, length - read);
            if (n <= 0) {
                return false;
            }
            read += n;
        }
        return true;
    }

    private static int readSome(InputStream in, byte[] b) throws IOException {
        int read = 0;
        while (read < b.length) {
            int n = in.read(b, read, b.length - read);
            if (n <= 0) {
                break;
            }
            read += n;
        }
        return read;
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long n = in.skip(count);
            if (n <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                n = 1;
            }
            count -= n;
        }
    }
}
