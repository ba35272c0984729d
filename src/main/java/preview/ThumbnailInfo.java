package preview;

/**
 * Preview of a message that is still being sent: the text holds the local file, on its first
 * line the picture to show (source) and after it the file to play (text).
 */
public class ThumbnailInfo {

    public String source;
    public String text;

    public static ThumbnailInfo parse(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        ThumbnailInfo info = new ThumbnailInfo();
        int newline = value.indexOf('\n');
        info.source = newline < 0 ? value : value.substring(0, newline);
        info.text = newline < 0 ? value : value.substring(newline + 1);
        return info;
    }
}
