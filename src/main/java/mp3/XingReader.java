package mp3;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import media.metadata.MediaInfo;

/**
 * Reads the 128-byte tag at the end of an MP3 file ("TAG", title, artist, album, year, comment,
 * genre).
 */
public class XingReader extends MediaInfo {

    private static final String[] GENRES = {
            "Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop", "Jazz", "Metal",
            "New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock", "Techno", "Industrial",
            "Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop", "Vocal",
            "Jazz+Funk", "Fusion", "Trance", "Classical", "Instrumental", "Acid", "House", "Game", "Sound Clip",
            "Gospel", "Noise", "AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative", "Instrumental Pop",
            "Instrumental Rock", "Ethnic", "Gothic", "Darkwave", "Techno-Industrial", "Electronic", "Pop-Folk",
            "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta", "Top 40", "Christian Rap",
            "Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave", "Psychadelic", "Rave", "Showtunes",
            "Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll",
            "Hard Rock"
    };

    /** True when the next bytes are "TAG"; the stream position is left unchanged. */
    public static boolean isTagPresent(InputStream in) throws IOException {
        in.mark(3);
        try {
            return in.read() == 'T' && in.read() == 'A' && in.read() == 'G';
        } finally {
            in.reset();
        }
    }

    public XingReader(InputStream in) throws IOException {
        byte[] tag = new byte[128];
        int read = 0;
        while (read < tag.length) {
            int n = in.read(tag, read, tag.length - read);
            if (n <= 0) {
                throw new IOException("Short tag");
            }
            read += n;
        }
        fileName = "TAG";
        title = field(tag, 3, 30);
        artist = field(tag, 33, 30);
        album = field(tag, 63, 30);
        date = field(tag, 93, 4);
        int genreIndex = tag[127] & 0xff;
        genre = genreIndex < GENRES.length ? GENRES[genreIndex] : null;
    }

    /** A space or zero padded field; null when empty. */
    private static String field(byte[] tag, int offset, int length) {
        int end = offset + length;
        while (end > offset && (tag[end - 1] == 0 || tag[end - 1] == ' ')) {
            end--;
        }
        int zero = offset;
        while (zero < end && tag[zero] != 0) {
            zero++;
        }
        return zero > offset ? new String(tag, offset, zero - offset, StandardCharsets.ISO_8859_1) : null;
    }
}
