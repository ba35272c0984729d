package mp3;

/**
 * A metadata tag that announces itself but cannot be read.
 */
public class TagException extends Exception {

    public TagException(String message) {
        super(message);
    }
}
