package mp3;

/**
 * Bytes that do not form a valid MPEG audio frame.
 */
public class Mp3FormatException extends Exception {

    public Mp3FormatException(String message) {
        super(message);
    }
}
